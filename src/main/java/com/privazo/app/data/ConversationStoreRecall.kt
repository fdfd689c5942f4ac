package com.privazo.app.data

internal suspend fun ConversationStore.recall(m: Message, done: (String?) -> Unit, d: suspend (suspend () -> Unit) -> Unit) {
    ApiService.recall(m.msgId)
    // Local state is marked only after the recall request returns.
    d {
        markRecalled(m.conversationId, m.msgId)
        done(null)
    }
}
