/*
 * Submits the name and ID, re-reads the status, refreshes the session, then updates the screen
 * states in a single block passed to d.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.data.Session
import com.privazo.app.ui.components.showToast

// 提交实名认证
suspend fun realNameScreenSubmit(
    inputName: MutableState<String>,
    inputId: MutableState<String>,
    context: Context,
    submitting: MutableState<Boolean>,
    status: MutableState<Int>,
    name: MutableState<String>,
    maskedId: MutableState<String>,
    d: suspend (() -> Unit) -> Unit,
) {
    // The name is trimmed but the ID is sent as typed.
    ApiService.realname(inputName.value.trim(), inputId.value)
    val rs = ApiService.realnameStatus()
    Session.refreshMe()
    d {
        // submitting is reset only on this path; if any earlier call throws, this block never
        // runs.
        submitting.value = false
        // A blank masked name from the server falls back to the raw input.
        status.value = rs.status; name.value = rs.maskedName.ifBlank { inputName.value }; maskedId.value = rs.idCard
        showToast(context, "已提交，审核中")
    }
}
