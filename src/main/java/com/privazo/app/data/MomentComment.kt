package com.privazo.app.data

/** 朋友圈评论 / 回复。 */
data class MomentComment(
    val id: Long,
    val user: UserBrief?,
    val replyTo: UserBrief? = null,
    val content: String = "",
    val createdAt: String = "",
)
