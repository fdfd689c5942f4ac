package com.privazo.app.ui.screens

/** 待发评论的动态 id 与目标 id */
object PendingComment {
    /**
     * Process-wide and shared across screens; null means no pending comment.
     */
    var momentId: Long? = null

    var target: Long? = null
}
