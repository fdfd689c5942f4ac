package com.privazo.app.data

internal suspend fun resyncAllJob(d: Dispatch) {
    // Copy the list first so the loop walks a fixed snapshot while putMessages changes the store.
    val list = ConversationStore.listState.toList()
    for (c in list) {
        val r = ApiService.messages(c.id, null, 1000, c.seq, 200)
        if (r.list.isNotEmpty()) {
            // New messages are merged into the cached list, not swapped in.
            ConversationStore.putMessages(c.id, ConversationStore.merge(r.list, ConversationStore.messagesState[c.id] ?: emptyList()))
            ConversationStore.applyLastToConversation(c.id)
        }
    }
    ConversationStore.sync()
    // Empty step handed to the dispatcher once the sync is done
    d {
    }
}
