/*
 * Sends the feedback text and contact to the server, then on the UI side closes the feedback
 * dialog and shows a thank-you toast; if sending throws, neither happens.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.ui.components.showToast

internal suspend fun submitFeedback(
    content: String,
    contact: String,
    context: Context,
    feedback: MutableState<Boolean>,
    runOnUi: suspend (suspend () -> Unit) -> Unit,
) {
    ApiService.feedback(content, contact)
    runOnUi {
        feedback.value = false
        showToast(context, "感谢反馈，我们会尽快处理")
    }
}
