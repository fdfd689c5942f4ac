/*
 * Wraps a user with their group role and group nickname.
 */
package com.privazo.app.data

/** 群成员 */
data class GroupMember(
    val user: UserBrief,
    val role: Int,
    val isMe: Boolean,
    /** 群内昵称（空则用默认昵称） */
    val groupNickname: String = ""
) {
    /** 群聊里优先显示群昵称 */
    val displayName: String get() = groupNickname.ifBlank { user.nickname }

    val isOwner: Boolean get() = role == 2
    /**
     * Owners (role 2) also count as admins.
     */
    val isAdmin: Boolean get() = role >= 1
}
