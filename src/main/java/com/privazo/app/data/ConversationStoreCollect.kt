/*
 * Sends the message's msgId to ApiService.collect, then hands collectBlock to d.
 */
package com.privazo.app.data

/** 收藏消息。 */
suspend fun ConversationStore.collect(
    m: Message,
    done: ReqCb,
    d: suspend (suspend () -> Unit) -> Unit,
) {
    ApiService.collect(m.msgId)
    d { collectBlock(done) }
}
