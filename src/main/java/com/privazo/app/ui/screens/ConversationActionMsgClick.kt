/*
 * Callable click-handler object that captures one message and a shared Compose state holder, so it
 * can be passed wherever a () -> Unit is expected.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.Message

// 点气泡：把该消息设为当前操作菜单的目标。
internal class ConversationActionMsgClick(
    private val m: Message,
    private val actionMsg: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        actionMsg.value = m
    }
}
