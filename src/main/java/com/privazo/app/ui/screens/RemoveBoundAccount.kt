/*
 * The removal call and the reload run in sequence in the calling coroutine, so if either throws,
 * the toast block is never passed to d.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.data.BoundAccount
import com.privazo.app.ui.components.showToast

// Removes the account, reloads the list and shows the toast through [d].
suspend fun removeBoundAccount(a: BoundAccount, phoneState: MutableState<String?>, accountsState: MutableState<List<BoundAccount>>, loadedState: MutableState<Boolean>, context: Context, d: suspend (suspend () -> Unit) -> Unit) {
    ApiService.removeAccount(a.id)
    accountSwitchScreenReload(phoneState, accountsState, loadedState, context)
    // The toast text includes the nickname of the removed account.
    d {
        showToast(context, "\u5df2\u9000\u51fa\u8d26\u53f7\u300c" + a.nickname + "\u300d")
    }
}
