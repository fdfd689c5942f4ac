/*
 * Merges a fetched page into convId's cached messages and saves the page's cursor and recall
 * window. It then runs applyLastToConversation and calls done with null.
 */
package com.privazo.app.data

internal suspend fun loadHistoryBlock(
    convId: Long,
    page: ApiService.MessagePage,
    done: ReqCb
) {
    // A conversation with no cached messages merges against an empty list.
    val merged = ConversationStore.merge(page.list, ConversationStore.messagesState[convId] ?: emptyList())
    ConversationStore.putMessages(convId, merged)
    ConversationStore.nextCursorState[convId] = page.nextCursor
    ConversationStore.recallWindowState[convId] = page.recallSeconds
    ConversationStore.applyLastToConversation(convId)
    done(null)
}
