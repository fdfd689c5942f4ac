/*
 * Copies a fetched bound-accounts result into three Compose states, writing phone and account list
 * before setting the loaded flag to true.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.data.BoundAccount

suspend fun applyBoundAccounts(b: ApiService.BoundAccounts, phoneState: MutableState<String?>, accountsState: MutableState<List<BoundAccount>>, loadedState: MutableState<Boolean>) {
    phoneState.value = b.phone
    accountsState.value = b.accounts
    loadedState.value = true
}
