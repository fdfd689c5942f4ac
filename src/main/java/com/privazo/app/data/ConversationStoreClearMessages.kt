/*
 * Deletes the conversation through ApiService, then hands clearMessagesBlock to d.
 */
package com.privazo.app.data

/** 清空会话：删除会话列表项和本地消息。 */
suspend fun ConversationStore.clearMessages(
    convId: Long,
    done: ReqCb,
    d: suspend (suspend () -> Unit) -> Unit,
) {
    ApiService.deleteConversation(convId)
    d { clearMessagesBlock(convId, done) }
}
