package com.privazo.app.data

internal suspend fun ConversationStore.openWith(friendId: Long, done: (Conversation?, String?) -> Unit, d: suspend (suspend () -> Unit) -> Unit) {
    val c = ApiService.singleConversation(friendId)
    d {
        // A null result adds nothing but still calls done(null, null).
        if (c != null && listState.none { it.id == c.id }) {
            listState = listState + c
        }
        done(c, null)
    }
}
