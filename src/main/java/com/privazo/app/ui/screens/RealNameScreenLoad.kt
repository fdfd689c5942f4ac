/*
 * Fetches the real-name status once, then copies status, masked name and ID card into the three
 * states inside one block passed to d.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService

// 加载实名状态
suspend fun realNameScreenLoad(
    status: MutableState<Int>,
    name: MutableState<String>,
    maskedId: MutableState<String>,
    d: suspend (() -> Unit) -> Unit,
) {
    val s = ApiService.realnameStatus()
    d { status.value = s.status; name.value = s.maskedName; maskedId.value = s.idCard }
}
