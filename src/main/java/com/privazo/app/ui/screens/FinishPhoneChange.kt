/*
 * Ends a phone change: clears the submitting flag, toasts that other devices were signed out, then
 * goes back.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.ui.components.showToast

internal fun finishPhoneChange(
    context: Context,
    onBack: () -> Unit,
    submittingState: MutableState<Boolean>,
) {
    submittingState.value = false
    showToast(context, "手机号已变更，已在其他设备上退出登录")
    onBack()
}
