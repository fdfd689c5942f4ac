package com.privazo.app.data

internal suspend fun ConversationStore.loadMore(convId: Long, done: (String?) -> Unit, d: suspend (suspend () -> Unit) -> Unit) {
    // No stored cursor means no older page; returns without calling done.
    val before = nextCursorState[convId] ?: return
    val page = ApiService.messages(convId, beforeSeq = before, limit = 30)
    d { loadMoreBlock(convId, page, done) }
}
