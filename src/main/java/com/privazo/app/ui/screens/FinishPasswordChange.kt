/*
 * Ends a password change: clears the submitting flag, toasts that the login password changed, then
 * goes back.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.ui.components.showToast

internal fun finishPasswordChange(
    context: Context,
    onBack: () -> Unit,
    submittingState: MutableState<Boolean>,
) {
    submittingState.value = false
    showToast(context, "登录密码已修改")
    onBack()
}
