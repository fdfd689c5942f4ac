/*
 * Holds a friend's profile and derives the name to show.
 */
package com.privazo.app.data

/** 好友 */
data class Friend(
    val id: Long,
    val name: String,
    val starNo: String,
    val emoji: String,
    val avatar: String = "",
    val online: Boolean,
    val letter: String,
    val remark: String = "",
    val signature: String = ""
) {
    /**
     * Any non-empty remark wins, even whitespace-only.
     */
    val displayName: String get() = if (remark.isNotEmpty()) remark else name
}
