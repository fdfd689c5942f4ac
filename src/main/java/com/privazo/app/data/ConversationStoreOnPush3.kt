package com.privazo.app.data

private suspend fun ConversationStore.onPush3(d: suspend (suspend () -> Unit) -> Unit) {
    // Refreshes through a full sync; d is never invoked.
    ConversationStore.sync()
}
