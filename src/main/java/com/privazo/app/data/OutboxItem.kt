package com.privazo.app.data

/** 待发文本消息：所属会话、客户端消息 id 与文本。 */
data class OutboxItem(
    val conversationId: Long,
    val clientMsgId: String,
    val text: String,
)
