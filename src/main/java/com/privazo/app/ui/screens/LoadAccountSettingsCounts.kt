package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService

// Fetches the counts, then hands the state update to [d].
suspend fun loadAccountSettingsCounts(deviceCount: MutableState<Int>, accountCount: MutableState<Int>, d: suspend (suspend () -> Unit) -> Unit) {
    val dc = ApiService.devices().size
    val ac = ApiService.boundAccounts().accounts.size
    // Both fetches finish before [d] runs, so the two counts are set together. If either fetch
    // throws, neither state changes.
    d {
        deviceCount.value = dc
        accountCount.value = ac
    }
}
