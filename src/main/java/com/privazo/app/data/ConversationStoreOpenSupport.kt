package com.privazo.app.data

internal suspend fun ConversationStore.openSupport(done: (Conversation?, String?) -> Unit, d: suspend (suspend () -> Unit) -> Unit) {
    val c = ApiService.supportConversation()
    d {
        // Appends only when no entry shares this id, so reopening never duplicates.
        if (c != null && listState.none { it.id == c.id }) {
            listState = listState + c
        }
        done(c, null)
    }
}
