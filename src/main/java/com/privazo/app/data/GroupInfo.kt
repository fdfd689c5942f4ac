/*
 * Describes a group chat plus the viewer's role, from which permission flags derive.
 */
package com.privazo.app.data

/** 群聊 */
data class GroupInfo(
    val id: Long,
    val groupNo: String,
    val name: String,
    val ownerId: Long,
    val notice: String,
    val memberCount: Int,
    val joinType: Int = 1,
    val muted: Boolean = false,
    /** 我在群里的角色 0普通 1管理 2群主 */
    val myRole: Int = 0,
    val conversationId: Long = 0,
    val qrJoin: Boolean = true,
    val members: List<GroupMember> = emptyList()
) {
    /**
     * Only role 2 counts as owner.
     */
    val iAmOwner: Boolean get() = myRole == 2
    /**
     * True for the owner too, since 2 >= 1.
     */
    val iAmAdmin: Boolean get() = myRole >= 1
}
