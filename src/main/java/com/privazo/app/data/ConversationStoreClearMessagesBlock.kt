/*
 * Removes the conversation from the list and the message cache, then calls done with null.
 */
package com.privazo.app.data

internal suspend fun clearMessagesBlock(convId: Long, done: (String?) -> Unit) {
    ConversationStore.listState = ConversationStore.listState.filter { it.id != convId }
    ConversationStore.messagesState.remove(convId)
    done(null)
}
