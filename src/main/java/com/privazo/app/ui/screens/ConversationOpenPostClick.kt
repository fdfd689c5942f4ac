/*
 * Callable click-handler object that captures a message and a callback taking a post id.
 */
package com.privazo.app.ui.screens

import com.privazo.app.data.Message

// 消息带有帖子 id 时打开对应帖子。
internal class ConversationOpenPostClick(
    private val m: Message,
    private val onOpenPost: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        val pid = m.postId
        // When the message has no post id, the click is ignored and the callback is not called.
        if (pid != null) onOpenPost(pid)
    }
}
