/*
 * Merges a page into convId's cached messages as loadHistoryBlock does and saves its cursor and
 * recall window, but never calls applyLastToConversation.
 */
package com.privazo.app.data

internal suspend fun loadMoreBlock(
    convId: Long,
    page: ApiService.MessagePage,
    done: ReqCb
) {
    val merged = ConversationStore.merge(page.list, ConversationStore.messagesState[convId] ?: emptyList())
    ConversationStore.putMessages(convId, merged)
    ConversationStore.nextCursorState[convId] = page.nextCursor
    ConversationStore.recallWindowState[convId] = page.recallSeconds
    done(null)
}
