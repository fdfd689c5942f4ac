/*
 * Callable click-handler object that sends its captured text to the given conversation through
 * ConversationStore.sendText.
 */
package com.privazo.app.ui.screens

import com.privazo.app.data.ConversationStore

internal class ConversationSendTextClick(
    private val conversationId: Long,
    private val t: String
) : () -> Unit {
    override fun invoke() {
        ConversationStore.sendText(conversationId, t)
    }
}
