/*
 * Reports one conversation through ApiService, then calls the caller-supplied block with a no-op
 * follow-up.
 */
package com.privazo.app.ui.screens

import com.privazo.app.data.ApiService

// 以举报类型 2 举报该会话，然后把空的后续动作交给 block 执行。
internal suspend fun chatSettingsReportAction(
    conversationId: Long,
    reason: String,
    block: suspend (suspend () -> Unit) -> Unit
) {
    ApiService.report(2, conversationId, reason)
    // This runs only after report returns, so if report throws, block is never called.
    block { chatSettingsNoOpAction() }
}
