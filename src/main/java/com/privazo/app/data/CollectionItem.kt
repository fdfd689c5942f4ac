package com.privazo.app.data

// 收藏条目;msgId 用于删除时标识条目
data class CollectionItem(val id: Long, val title: String, val date: String, val from: String, val msgId: String = "", val conversationId: Long = 0)
