/*
 * Ends account deletion: clears the submitting flag, shows a toast that logging in within 30 days
 * revokes it, clears local login, then goes back.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.data.AppState
import com.privazo.app.ui.components.showToast

internal fun finishAccountDeletion(context: Context, onBack: () -> Unit, submittingState: MutableState<Boolean>) {
    submittingState.value = false
    showToast(context, "账号已注销，30 天内登录可撤销")
    AppState.logoutLocal()
    onBack()
}
