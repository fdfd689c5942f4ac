/*
 * Syncs the store only for a non-null group, then passes g to done.
 */
package com.privazo.app.data

internal suspend fun createGroupBlock(g: GroupInfo?, done: (GroupInfo?, String?) -> Unit) {
    if (g != null) ConversationStore.sync()
    done(g, null)
}
