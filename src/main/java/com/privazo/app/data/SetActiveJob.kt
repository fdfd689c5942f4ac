/*
 * Opens the conversation by id in the store without ever calling the passed dispatcher.
 */
package com.privazo.app.data

internal suspend fun setActiveJob(convId: Long, d: Dispatch) {
    ConversationStore.openById(convId)
}
