/*
 * Resets one conversation's background setting through ApiService, then calls the caller's block
 * with a no-op follow-up.
 */
package com.privazo.app.ui.screens

import com.privazo.app.data.ApiService

// 只带会话 id 和空字符串调用 settings（其余参数取默认值），然后把空的后续动作交给 block 执行。
internal suspend fun resetChatBackground(
    conversationId: Long,
    block: suspend (suspend () -> Unit) -> Unit
) {
    ApiService.settings(conversationId, background = "")
    block { chatSettingsInnerNoOpAction() }
}
