/*
 * Creates the group through ApiService, then passes the returned GroupInfo to createGroupBlock
 * through d.
 */
package com.privazo.app.data

suspend fun ConversationStore.createGroup(
    name: String,
    memberIds: List<Long>,
    done: (GroupInfo?, String?) -> Unit,
    d: suspend (suspend () -> Unit) -> Unit,
) {
    val g = ApiService.createGroup(name, memberIds)
    d { createGroupBlock(g, done) }
}
