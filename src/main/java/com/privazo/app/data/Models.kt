package com.privazo.app.data

/** 当前登录账号（/user/me）。 */
data class Account(
    val id: Long = 0,
    val nickname: String = "",
    val starNo: String = "",
    val emoji: String = "",
    val avatar: String = "",
    val phone: String = "",
    val beans: Int = 0,
    val gender: Int = 0,
    val signature: String = "",
    val hasPassword: Boolean = false,
    val teenMode: Boolean = false,
    val friendVerify: Boolean = true,
    val realnameStatus: Int = 0,
    val countryCode: String = "+86",
    val registerTime: String = "",
    val birthday: String = "",
)

/** 用户简要信息。 */
data class UserBrief(
    val id: Long,
    val starNo: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val emoji: String = "",
    val gender: Int = 0,
    val signature: String = "",
    val patText: String = "",
    val online: Boolean = false,
    val remark: String = "",
    val registerTime: String = "",
) {
    /** 有备注显示备注，否则昵称。 */
    val displayName: String get() = remark.ifBlank { nickname }
    /** 头像位的表情：未设置时用默认笑脸。 */
    val face: String get() = emoji.ifBlank { "🙂" }
}

/** 聊天消息。status：0 发送中、1 已发送、2 已撤回、3 失败。 */
data class Message(
    val id: Long = 0,
    val msgId: String = "",
    val clientMsgId: String = "",
    val conversationId: Long = 0,
    val seq: Long = 0,
    val senderId: Long = 0,
    val fromMe: Boolean = false,
    val type: Int = 1,
    val text: String = "",
    val mediaUrl: String = "",
    val duration: Int = 0,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationName: String = "",
    val postId: Long? = null,
    val time: String = "",
    val createdAt: String = "",
    val status: Int = 1,
    val recalled: Boolean = false,
) {
    val sending: Boolean get() = status == 0
    val failed: Boolean get() = status == 3
}

/** 会话列表项。type：1 单聊、2 群聊、3 客服。 */
data class Conversation(
    val id: Long,
    val type: Int,
    val title: String,
    val face: String = "🙂",
    val avatar: String = "",
    /** 单聊为对方用户 id，群聊为群 id。 */
    val targetId: Long = 0,
    val lastMessage: String = "",
    val lastTime: String = "",
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val background: String = "",
    val seq: Long = 0,
    val lastReadSeq: Long = 0,
    val online: Boolean = false,
)

/** 朋友圈动态。visibility：0 公开、1 仅好友、2 仅自己。 */
data class Moment(
    val id: Long,
    val user: UserBrief?,
    val content: String = "",
    val location: String = "",
    val media: List<PostMedia> = emptyList(),
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val time: String = "",
    val liked: Boolean = false,
    val mine: Boolean = false,
    val visibility: Int = 0,
    val likes: List<UserBrief> = emptyList(),
    val comments: List<MomentComment> = emptyList(),
)

/** 群通知。 */
data class GroupNotice(
    val id: Long,
    val groupId: Long,
    val groupName: String,
    val type: String,
    val content: String,
    val operatorName: String,
    val time: String,
)

/** 登录设备。 */
data class DeviceInfo(
    val id: Long,
    val deviceId: String,
    val deviceName: String,
    val appVersion: String,
    val lastActive: String,
    val kicked: Boolean,
)

/** 接入线路。 */
data class LineInfo(val name: String, val baseUrl: String, val wsUrl: String)
