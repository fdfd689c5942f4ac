package com.privazo.app.data

/** 星球帖子 */
data class Post(
    val id: Long,
    val title: String,
    val content: String,
    val hot: Boolean = false,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val publishedAt: String = "",
    val media: List<PostMedia> = emptyList(),
    val author: UserBrief? = null,
    val liked: Boolean = false,                    // 当前用户是否已点赞
    val comments: List<PostComment> = emptyList(), // 评论
) {
    /** 帖子摘要：正文换行替换为空格。 */
    val summary: String get() = content.replace("\n", " ")
}
