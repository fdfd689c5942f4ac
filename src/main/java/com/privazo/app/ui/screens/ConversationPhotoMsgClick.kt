/*
 * Callable click-handler object that holds one message and the shared state that receives it.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.Message

// 点图片气泡：把该消息设为放大查看的图片。
internal class ConversationPhotoMsgClick(
    private val m: Message,
    private val photoMsg: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        // This overwrites any message already in the state, so only one is held at a time.
        photoMsg.value = m
    }
}
