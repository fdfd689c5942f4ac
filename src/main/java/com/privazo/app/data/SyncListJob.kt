package com.privazo.app.data

internal suspend fun ConversationStore.syncListJob(d: suspend (suspend () -> Unit) -> Unit) {
    // Refreshes through a full sync; d is never invoked.
    ConversationStore.sync()
}
