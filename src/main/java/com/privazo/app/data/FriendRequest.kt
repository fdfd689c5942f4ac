package com.privazo.app.data

/** 好友申请 */
data class FriendRequest(
    val id: Long,
    val userId: Long,
    val nickname: String,
    val starNo: String,
    val emoji: String,
    val message: String,
    val status: Int,
    val createdAt: String = ""
)
