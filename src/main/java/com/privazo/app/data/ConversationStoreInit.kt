/*
 * Starting the store consists of a single ConversationStore.sync call.
 */
package com.privazo.app.data

internal suspend fun initStore() {
    ConversationStore.sync()
}
