/*
 * Wraps the group-related ApiService calls in callback form. Every method except memberName runs
 * its server call inside Api.run and, on success, passes the result to done through the deliver
 * block with a null error. On failure, Api.run's error string goes to done together with a neutral
 * value (null, an empty list or 0) in place of data. quit and dismiss also call
 * ConversationStore.sync before delivering. memberName is a local helper with no server call.
 */
package com.privazo.app.data

object GroupStore {

    /** 拉取群详情。 */
    fun detail(groupId: Long, done: (GroupInfo?, String?) -> Unit) {
        Api.run({ deliver ->
            val info = ApiService.groupDetail(groupId)
            deliver { done(info, null) }
        }) { err -> done(null, err) }
    }

    /** 拉取群通知列表。 */
    fun notices(groupId: Long, done: (List<GroupNotice>, String?) -> Unit) {
        Api.run({ deliver ->
            val list = ApiService.groupNotices(groupId)
            deliver { done(list, null) }
        }) { err -> done(emptyList(), err) }
    }

    /** 拉取群通知，不按群区分。 */
    fun notifications(done: (List<GroupNotice>, String?) -> Unit) {
        Api.run({ deliver ->
            val list = ApiService.groupNotifications()
            deliver { done(list, null) }
        }) { err -> done(emptyList(), err) }
    }

    /** 更新群公告。 */
    fun updateNotice(groupId: Long, notice: String, done: (String?) -> Unit) {
        Api.run({ deliver ->
            ApiService.updateGroup(groupId, notice = notice)
            deliver { done(null) }
        }) { err -> done(err) }
    }

    /** 开关「允许扫码入群」。 */
    fun setQrJoin(groupId: Long, enabled: Boolean, done: (String?) -> Unit) {
        Api.run({ deliver ->
            ApiService.updateGroup(groupId, qrJoin = if (enabled) 1 else 0)
            deliver { done(null) }
        }) { err -> done(err) }
    }

    /** 设置我在本群的昵称。 */
    fun setMyNickname(groupId: Long, nickname: String, done: (String?) -> Unit) {
        Api.run({ deliver ->
            ApiService.setGroupNickname(groupId, nickname)
            deliver { done(null) }
        }) { err -> done(err) }
    }

    /** 群改名。 */
    fun rename(groupId: Long, name: String, done: (String?) -> Unit) {
        Api.run({ deliver ->
            ApiService.updateGroup(groupId, name = name)
            deliver { done(null) }
        }) { err -> done(err) }
    }

    /** 邀请新成员入群；done 回传服务端返回的数量，失败时为 0。 */
    fun addMembers(groupId: Long, userIds: List<Long>, done: (Int, String?) -> Unit) {
        Api.run({ deliver ->
            val count = ApiService.addGroupMembers(groupId, userIds)
            deliver { done(count, null) }
        }) { err -> done(0, err) }
    }

    /**
     * Removes one member by user id; done receives null on success or Api.run's error string
     * otherwise.
     */
    fun removeMember(groupId: Long, userId: Long, done: (String?) -> Unit) {
        Api.run({ deliver ->
            ApiService.removeGroupMember(groupId, userId)
            deliver { done(null) }
        }) { err -> done(err) }
    }

    /** 退出群聊，并同步会话列表。 */
    fun quit(groupId: Long, done: (String?) -> Unit) {
        Api.run({ deliver ->
            ApiService.quitGroup(groupId)
            // Sync comes after quitGroup and before deliver, so done(null) is reached only once
            // the sync call has returned.
            ConversationStore.sync()
            deliver { done(null) }
        }) { err -> done(err) }
    }

    /** 解散群聊，并同步会话列表。 */
    fun dismiss(groupId: Long, done: (String?) -> Unit) {
        Api.run({ deliver ->
            ApiService.dismissGroup(groupId)
            // Same order as in quit: dismissGroup, then sync, then done.
            ConversationStore.sync()
            deliver { done(null) }
        }) { err -> done(err) }
    }

    /** 全员禁言开关。 */
    fun muteAll(groupId: Long, muted: Boolean, done: (String?) -> Unit) {
        Api.run({ deliver ->
            ApiService.muteAll(groupId, muted)
            deliver { done(null) }
        }) { err -> done(err) }
    }

    /** 成员展示名：优先备注，回落昵称。 */
    fun memberName(m: GroupMember): String =
        if (m.user.remark.isBlank()) m.user.nickname else m.user.remark
}
