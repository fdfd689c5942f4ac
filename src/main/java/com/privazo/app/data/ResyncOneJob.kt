/*
 * Fetches one conversation's messages after its stored seq and merges them into the cache inside
 * the dispatched step.
 */
package com.privazo.app.data

internal suspend fun resyncOneJob(convId: Long, d: Dispatch) {
    // Unknown id: nothing is fetched or dispatched.
    val c = ConversationStore.get(convId) ?: return
    val r = ApiService.messages(convId, null, 100, c.seq, 200)
    d {
        if (r.list.isNotEmpty()) {
            ConversationStore.putMessages(convId, ConversationStore.merge(r.list, ConversationStore.messagesState[convId] ?: emptyList()))
            ConversationStore.applyLastToConversation(convId)
        }
    }
}
