/*
 * Requests a 30-message page with no beforeSeq cursor, then passes it to loadHistoryBlock through
 * d.
 */
package com.privazo.app.data

/** 拉取历史：最近 30 条，合并入本地。 */
suspend fun ConversationStore.loadHistory(
    convId: Long,
    done: ReqCb,
    d: suspend (suspend () -> Unit) -> Unit,
) {
    val page = ApiService.messages(convId, beforeSeq = null, limit = 30)
    d { loadHistoryBlock(convId, page, done) }
}
