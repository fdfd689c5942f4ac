/*
 * Wraps the server's endpoints in one object. Most methods send a request through Api's get, post,
 * put, delete or upload, read fields from the JSON reply with small typed readers, and turn them
 * into UI records, often through Maps. Absent fields fall back to defaults such as 0, "", false or
 * an empty list, so callers usually get a filled record rather than null. Every login-style call
 * funnels its reply through loginResult, so LoginResult has one shape however the session began.
 * Paged lists return a nextCursor that the caller passes back on the next call.
 */
package com.privazo.app.data

import com.privazo.app.BuildConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 各接口封装：返回解析后的 UI 模型。 */
object ApiService {

    // ---------- 认证 ----------
    data class LoginResult(
        val accessToken: String,
        val refreshToken: String,
        val userId: Long,
        val nickname: String,
        val isNewUser: Boolean,
        val needSetPassword: Boolean,
        /** 该手机号绑定了多个账号：true 时需要 accounts + selectToken 让用户选择 */
        val needSelectAccount: Boolean,
        val selectToken: String,
        val accounts: List<BoundAccount>,
        /** 接口回显的当前手机号 */
        val phone: String = "",
    )

    /** 获取验证码，scene 默认为 login。 */
    fun sendSms(phone: String, scene: String = "login") =
        Api.post("/auth/sms/send", mapBody("phone" to phone, "scene" to scene)) as? JsonObject

    /** 获取验证码校验凭证。 */
    fun captchaInit() = Api.post("/auth/captcha/init") as? JsonObject

    /**
     * SMS-code login. The device id, device name and build version name travel with the phone and
     * code. The reply goes through loginResult, so it may be an account-choice answer with an
     * empty accessToken instead of a session.
     */
    fun registerLogin(phone: String, code: String): LoginResult {
        val d = Api.post("/auth/register/login", mapBody(
            "phone" to phone, "code" to code,
            "deviceId" to Api.deviceId, "deviceName" to Api.deviceName, "appVersion" to BuildConfig.VERSION_NAME
        ))
        return loginResult(d)
    }

    /** 多账号登录选择：携带 selectToken 与选中的 userId 换取真正的登录令牌 */
    fun selectAccount(selectToken: String, userId: Long): LoginResult {
        // The selectToken comes from an earlier LoginResult whose needSelectAccount was true.
        // Unlike the two login calls, no appVersion is sent here.
        val d = Api.post("/auth/account/select", mapBody(
            "selectToken" to selectToken, "userId" to userId,
            "deviceId" to Api.deviceId, "deviceName" to Api.deviceName
        ))
        return loginResult(d)
    }

    /** 多账号绑定：用选号令牌再建一个子账号并自动登录（传 payPassword 同时设置支付密码） */
    fun createSubAccount(selectToken: String, password: String, payPassword: String?): LoginResult {
        // A blank payPassword is turned into null by takeIf before it goes into the body, so only
        // a non-blank pay password is passed as a string.
        val d = Api.post("/auth/account/create", mapBody(
            "selectToken" to selectToken, "password" to password,
            "payPassword" to payPassword?.takeIf { it.isNotBlank() },
            "deviceId" to Api.deviceId, "deviceName" to Api.deviceName
        ))
        return loginResult(d)
    }

    /**
     * userId is optional and is passed as null when omitted. The rest of the body mirrors
     * registerLogin.
     */
    fun passwordLogin(phone: String, password: String, userId: Long? = null): LoginResult {
        val d = Api.post("/auth/password/login", mapBody(
            "phone" to phone, "password" to password, "userId" to userId,
            "deviceId" to Api.deviceId, "deviceName" to Api.deviceName, "appVersion" to BuildConfig.VERSION_NAME
        ))
        return loginResult(d)
    }

    /**
     * Shared parser for every login-style reply. The accessToken rule decides success or an
     * ApiException with code 0, and every other field is then read with a default.
     */
    private fun loginResult(d: JsonElement?): LoginResult {
        // An account-choice answer (needSelectAccount) carries no accessToken; any other answer
        // without one fails.
        val at = str(d, "accessToken") ?: if (bool(d, "needSelectAccount") == true) "" else throw Api.ApiException(0, "登录失败")
        // When the reply has no refreshToken, the access token doubles as it, so rt is never null.
        // On an account-choice answer without either token, both are empty strings.
        val rt = str(d, "refreshToken") ?: at
        // user is an optional nested object. Without it, userId becomes 0 and nickname becomes
        // empty.
        val u = obj(d, "user")
        // accounts drops any entry that Maps.boundAccount throws on, so one malformed account does
        // not fail the whole login. phone prefers the top-level echo, then user.phone, then "".
        return LoginResult(
            at, rt,
            userId = u?.let { long(it, "id") } ?: 0,
            nickname = u?.let { str(it, "nickname") } ?: "",
            isNewUser = bool(d, "isNewUser") ?: false,
            needSetPassword = bool(d, "needSetPassword") ?: false,
            needSelectAccount = bool(d, "needSelectAccount") ?: false,
            selectToken = str(d, "selectToken") ?: "",
            accounts = arr(d, "accounts").mapNotNull { runCatching { Maps.boundAccount(it) }.getOrNull() },
            phone = str(d, "phone") ?: u?.let { str(it, "phone") } ?: ""
        )
    }

    /**
     * Unlike changePassword below, only the new password is sent, with no old one.
     */
    fun setPassword(password: String) = Api.post("/auth/password/set", mapBody("password" to password))
    fun changePassword(old: String, new: String) =
        Api.post("/user/password/change", mapBody("oldPassword" to old, "newPassword" to new))
    /**
     * The optional token is handed to Api as the bearer argument, so the caller chooses which
     * token the logout request carries.
     */
    fun logout(token: String? = null) = Api.post("/auth/logout", bearer = token)

    // ---------- 用户 ----------
    fun me(): Account? = Maps.account(Api.get("/user/me"))

    /**
     * body is forwarded unchanged. setReadReceipt reuses this method with a one-key object.
     */
    fun updateProfile(body: JsonObject): Account? = Maps.account(Api.put("/user/profile", body))

    /**
     * The file name is always avatar.jpg, whatever mime is given. The result is the reply's url
     * field, or null when it is absent.
     */
    fun avatar(bytes: ByteArray, mime: String = "image/jpeg"): String? =
        str(Api.upload("/user/avatar", bytes, "avatar.jpg", mime), "url")

    /**
     * Looks a user up by star number through the /user/{starNo} path. The reply is mapped by
     * Maps.user.
     */
    fun byStarNo(starNo: String): UserBrief? = Maps.user(Api.get("/user/$starNo"))

    data class UserDetail(val user: UserBrief?, val isFriend: Boolean, val blocked: Boolean, val remark: String,
                          /** 对应的会话 id，没有时为 0。 */
                          val conversationId: Long = 0)

    /**
     * user may be null while the flags, remark and conversationId still carry their defaults.
     */
    fun userDetail(id: Long): UserDetail {
        val d = Api.get("/user/$id/detail")
        return UserDetail(
            Maps.user(obj(d, "user")),
            bool(d, "isFriend") ?: false,
            bool(d, "blocked") ?: false,
            str(d, "remark") ?: "",
            long(d, "conversationId") ?: 0
        )
    }

    /**
     * Sends a body-less POST for the target user id.
     */
    fun pat(id: Long) = Api.post("/user/$id/pat")

    /** 修改手机号：提交新手机号与验证码，成功后返回新手机号 */
    fun changePhone(newPhone: String, code: String): String? =
        str(Api.post("/user/phone/change", mapBody("newPhone" to newPhone, "code" to code)), "phone")

    /** 发送"修改手机号"用途的验证码 */
    fun sendChangePhoneSms(phone: String) = sendSms(phone, "change_phone")

    /** 实名认证状态；maskedName 取自接口的 realName 字段 */
    data class RealnameStatus(val status: Int, val maskedName: String, val idCard: String = "")

    /** 实名认证：提交真实姓名 + 身份证号 */
    fun realname(realName: String, idCard: String) =
        Api.post("/user/realname", mapBody("realName" to realName, "idCard" to idCard)) as? JsonObject

    /** 查询当前登录用户的实名状态 */
    fun realnameStatus(): RealnameStatus {
        val d = Api.get("/user/realname")
        // A missing status reads as 0, and missing name or id fields read as empty strings.
        return RealnameStatus(int(d, "status") ?: 0, str(d, "realName") ?: "", str(d, "idCard") ?: "")
    }

    /** 开关青少年模式，返回最新的 teenMode 状态；password 为空白时不提交 */
    fun teenMode(enabled: Boolean, password: String?): Boolean? =
        bool(Api.post("/user/teen-mode", mapBody("enabled" to enabled, "password" to password?.takeIf { it.isNotBlank() })), "teenMode")

    /** 注销账号：提交注销理由 */
    fun deactivate(reason: String?) = Api.post("/user/deactivate", mapBody("reason" to reason))

    /** 我的专属二维码：content / starNo / 昵称 / 头像 */
    data class QrInfo(val content: String, val starNo: String, val nickname: String, val avatar: String)

    fun qrcode(): QrInfo {
        val d = Api.get("/user/qrcode")
        // 接口未返回 content 时按编号生成 privazo://user/{starNo}。
        val starNo = str(d, "starNo") ?: ""
        return QrInfo(
            str(d, "content") ?: "privazo://user/$starNo",
            starNo, str(d, "nickname") ?: "", str(d, "avatar") ?: ""
        )
    }

    /** 设置加好友验证开关 */
    fun friendVerify(on: Boolean) = Api.post("/user/friend-verify", mapBody("enabled" to on))

    /** 设置消息已读回执开关 */
    fun setReadReceipt(on: Boolean) = updateProfile(buildJsonObject { put("readReceipt", JsonPrimitive(on)) })

    // ---------- 登录设备 ----------
    fun devices(): List<DeviceInfo> = arrItems(Api.get("/user/devices")).map { Maps.device(it) }

    /** 关闭指定登录设备，该设备会被强制下线 */
    fun removeDevice(id: Long): Boolean = bool(Api.delete("/user/devices/$id"), "kicked") ?: true

    // ---------- 好友 ----------
    fun friends(): Map<String, List<Friend>> = Maps.friendGroups(Api.get("/friends"))
    /**
     * Entries that Maps.request returns null for are dropped, not turned into placeholders.
     */
    fun friendRequests(): List<FriendRequest> =
        arrItems(Api.get("/friends/requests")).mapNotNull { Maps.request(it) }

    /**
     * action is sent verbatim, with no local check of its value.
     */
    fun handleRequest(id: Long, action: String) =
        Api.post("/friends/requests/$id/handle", mapBody("action" to action))

    /**
     * A blank message is turned into null. The reply is returned only when it is a JSON object;
     * otherwise the result is null.
     */
    fun applyFriend(toId: Long, message: String?) =
        Api.post("/friends/requests", mapBody("toId" to toId, "message" to message?.takeIf { it.isNotBlank() })) as? JsonObject

    fun setRemark(friendId: Long, remark: String) =
        Api.put("/friends/$friendId", mapBody("remark" to remark))

    /**
     * Removes a friend by the friend's id in the path.
     */
    fun deleteFriend(friendId: Long) = Api.delete("/friends/$friendId")

    fun blacklist(): List<UserBrief> = arrItems(Api.get("/friends/blacklist")).mapNotNull { Maps.user(it) }
    /**
     * Blocking sends the id in the body as targetId, while unblock puts it in the path.
     */
    fun block(id: Long) = Api.post("/friends/blacklist", mapBody("targetId" to id))
    fun unblock(id: Long) = Api.delete("/friends/blacklist/$id")

    /**
     * keyword goes as a query parameter, and users that Maps.user cannot map are dropped.
     */
    fun search(keyword: String): List<UserBrief> =
        arrItems(Api.get("/friends/search", mapOf("keyword" to keyword))).mapNotNull { Maps.user(it) }

    // ---------- 会话 ----------
    fun conversations(): List<Conversation> =
        arr(Api.get("/conversations"), "list").map { Maps.conversation(it) }

    /** 拉取单个会话最新详情；返回中没有 conversationId 时为 null，供调用方兜底。 */
    fun conversationDetail(id: Long): Conversation? =
        Api.get("/conversations/$id")?.let { if (long(it, "conversationId") != null) Maps.conversation(it) else null }

    /**
     * Makes two requests. The first gets the one-to-one conversation id, and only a missing id
     * there returns null. If the detail lookup then gives null, a minimal type-1 Conversation with
     * an empty title and targetId = userId is built, so a known id always yields a value.
     */
    fun singleConversation(userId: Long): Conversation? {
        val id = long(Api.post("/conversations/single", mapBody("userId" to userId)), "conversationId") ?: return null
        return conversationDetail(id) ?: Conversation(id, 1, "", targetId = userId)
    }

    /** 获取「星球小助手」会话（type=3）。 */
    fun supportConversation(): Conversation? {
        // Uses the same two-step pattern as singleConversation. The fallback is a type-3
        // conversation with a fixed title and a fixed avatar string.
        val id = long(Api.post("/conversations/support"), "conversationId") ?: return null
        return conversationDetail(id)
            ?: Conversation(id, 3, "星球小助手", avatar = "\uD83E\uDD16")
    }

    /**
     * recallSeconds comes from the reply's recallWindowSeconds and defaults to 120 when that is
     * absent.
     */
    data class MessagePage(val list: List<Message>, val nextCursor: Long?, val recallSeconds: Int)

    /**
     * 加载历史消息页。
     * - [beforeSeq]：向上翻页游标（取某 seq 之前的旧消息），仅大于 0 时提交。
     * - [afterSeq]：增量同步游标，取 seq>afterSeq 的新消息，仅不小于 0 时提交。
     * - [maxSize]：单次拉取的消息条数上限。
     */
    fun messages(convId: Long, beforeSeq: Long? = null, limit: Int = 20, afterSeq: Long? = null, maxSize: Int? = null): MessagePage {
        /**
         * Cursor filtering: beforeSeq 0 or below becomes null. afterSeq 0 stays, because 0 passes
         * it >= 0, while afterSeq -1 becomes null. limit is always included, and maxSize only when
         * the caller gives it.
         */
        val d = Api.get(
            "/conversations/$convId/messages",
            mapOf("beforeSeq" to beforeSeq?.takeIf { it > 0 }, "limit" to limit, "afterSeq" to afterSeq?.takeIf { it >= 0 }, "maxSize" to maxSize)
        )
        /**
         * Each item is mapped with Api.userId passed alongside, and items that Maps.message
         * returns null for are dropped.
         */
        return MessagePage(
            arr(d, "list").mapNotNull { Maps.message(it, Api.userId) },
            long(d, "nextCursor"),
            int(d, "recallWindowSeconds") ?: 120
        )
    }

    /** 按会话游标补拉 sinceSeq 之后的消息。 */
    fun syncMessages(convId: Long, sinceSeq: Long): List<Message> =
        arrItems(Api.get(
            "/conversations/$convId/sync",
            mapOf("sinceSeq" to sinceSeq)
        )).mapNotNull { Maps.message(it, Api.userId) }

    /** 发送消息：body 形如 { "type":1, "content":"..." } 或 { "type":3, "payload":{...} } */
    fun sendMessage(convId: Long, clientMsgId: String, body: JsonObject): Message? =
        Maps.message(
            Api.post(
                "/messages",
                buildJsonObject {
                    // These two keys are put first, so the caller's body is layered over them.
                    put("conversationId", convId)
                    put("clientMsgId", clientMsgId)
                    // Each body entry is copied as-is. Because the builder's put replaces an
                    // existing key, a body that also holds conversationId or clientMsgId overrides
                    // the values set above.
                    body.forEach { (k, v) -> put(k, v) }
                }
            ),
            Api.userId
        )

    fun recall(msgId: String) = Api.post("/messages/$msgId/recall")
    fun collect(msgId: String) = Api.post("/messages/$msgId/collect")
    /**
     * Collecting posts under /messages/{id}, but uncollecting deletes under /collects/{id}. Both
     * use the message id.
     */
    fun uncollect(msgId: String) = Api.delete("/collects/$msgId")
    /** 我的收藏：title 缺省时取自收藏的消息摘要。 */
    fun collections(): List<CollectionItem> =
        arrItems(Api.get("/collects")).map {
            // title falls back from the explicit title, to a preview of the nested message, to a
            // fixed label. date is parsed by Maps.date from createdAt, which may be null.
            // conversationId is 0 when there is no nested message.
            CollectionItem(
                id = long(it, "id") ?: 0,
                title = str(it, "title") ?: obj(it, "message")?.let { m -> Maps.messagePreview(m) } ?: "消息",
                date = Maps.date(str(it, "createdAt")),
                from = obj(it, "message")?.let { m -> str(m, "senderName") } ?: "",
                // msgId 可能在顶层，也可能嵌在 message 对象里，优先取顶层。
                msgId = str(it, "msgId") ?: obj(it, "message")?.let { m -> str(m, "msgId") } ?: "",
                // 收藏消息所在会话。
                conversationId = obj(it, "message")?.let { m -> long(m, "conversationId") } ?: 0
            )
        }

    /**
     * seq is the message sequence number the conversation is marked read up to.
     */
    fun markRead(convId: Long, seq: Long) = Api.post("/conversations/$convId/read", mapBody("seq" to seq))
    /**
     * pinned, muted and background are each optional, so one call can change a single setting
     * while the others go as null.
     */
    fun settings(convId: Long, pinned: Boolean? = null, muted: Boolean? = null, background: String? = null) =
        Api.put("/conversations/$convId/settings", mapBody("pinned" to pinned, "muted" to muted, "background" to background))
    /**
     * Deletes the conversation by id.
     */
    fun deleteConversation(convId: Long) = Api.delete("/conversations/$convId")

    // ---------- 媒体 ----------
    fun uploadMedia(bytes: ByteArray, fileName: String, mime: String): String? =
        str(Api.upload("/media/upload", bytes, fileName, mime), "url")

    // ---------- 举报 ----------
    fun report(targetType: Int, targetId: Long, reason: String, detail: String? = null) =
        Api.post("/reports", mapBody("targetType" to targetType, "targetId" to targetId, "reason" to reason, "detail" to detail))

    // ---------- 我的圈子 ----------
    data class MomentPage(val list: List<Moment>, val nextCursor: Long?)

    /** 好友圈动态：userId 有值则只看该用户的动态，否则拉取默认动态流 */
    fun moments(userId: Long? = null, cursor: Long? = null): MomentPage {
        // The page size is fixed at 20, sent as a Long. userId and cursor go as null when omitted.
        val d = Api.get("/moments", mapOf("userId" to userId, "cursor" to cursor, "limit" to 20L))
        // Moments that Maps.moment rejects are dropped. nextCursor is null when the reply has
        // none.
        return MomentPage(arr(d, "list").mapNotNull { Maps.moment(it) }, long(d, "nextCursor"))
    }
    /** 我的空间：登录用户自己的动态，游标分页 */
    fun myMoments(cursor: Long? = null): MomentPage {
        // Uses the same paging shape as moments, but against the logged-in user's own list.
        val d = Api.get("/moments/mine", mapOf("cursor" to cursor, "limit" to 20L))
        return MomentPage(arr(d, "list").mapNotNull { Maps.moment(it) }, long(d, "nextCursor"))
    }
    /**
     * A single moment by id, or null when Maps.moment cannot map the reply.
     */
    fun moment(id: Long): Moment? = Maps.moment(Api.get("/moments/$id"))
    /** 发布动态：media 为已上传媒体的 URL 列表 */
    fun publishMoment(content: String, location: String?, visibility: Int, media: List<String>) =
        Maps.moment(Api.post("/moments", buildJsonObject {
            put("content", content)
            // location is only added when it is neither null nor blank. visibility and content are
            // always sent.
            if (!location.isNullOrBlank()) put("location", location)
            put("visibility", visibility)
            // The media URLs become a JSON array of strings, so an empty list sends [].
            put("media", JsonArray(media.map { JsonPrimitive(it) }))
        }))
    fun deleteMoment(id: Long) = Api.delete("/moments/$id")
    /** 设置动态可见范围 */
    fun setMomentVisibility(id: Long, visibility: Int) =
        Api.put("/moments/$id/visibility", mapBody("visibility" to visibility))
    /** 赞/取消赞，返回 (liked, 最新赞数) */
    fun toggleMomentLike(id: Long): Pair<Boolean, Int> {
        val d = Api.post("/moments/$id/like")
        // When liked or likeCount is absent, the pair defaults to (false, 0).
        return (bool(d, "liked") ?: false) to (int(d, "likeCount") ?: 0)
    }
    /**
     * replyToUserId is optional and goes as null when omitted. The reply is mapped by
     * Maps.momentComment.
     */
    fun commentMoment(id: Long, content: String, replyToUserId: Long? = null): MomentComment? =
        Maps.momentComment(Api.post("/moments/$id/comments", mapBody("content" to content, "replyToUserId" to replyToUserId)))
    fun deleteMomentComment(commentId: Long) = Api.delete("/moments/comments/$commentId")

    // ---------- 快捷短语 ----------
    fun quickPhrases() = Api.get("/user/quick-phrases")
    /**
     * Personal phrases are read back raw as JSON by quickPhrases, unlike the platform phrases
     * taken from configs.
     */
    fun addQuickPhrase(content: String) = Api.post("/user/quick-phrases", mapBody("content" to content))
    fun deleteQuickPhrase(id: Long) = Api.delete("/user/quick-phrases/$id")

    // ---------- 群聊 ----------
    /** 群预览信息；isMember 表示当前用户是否已在群内，ownerName 为群主昵称。 */
    data class GroupPreview(
        val id: Long, val groupNo: String, val name: String, val memberCount: Int,
        val notice: String, val qrJoin: Boolean, val isMember: Boolean, val ownerName: String
    )

    /** 通过群编号查询群预览（含是否允许扫码进群） */
    fun groupByNo(groupNo: String): GroupPreview? =
        groupPreview(Api.get("/groups/byNo/$groupNo"))

    /** 解析群预览 JSON；没有 id 时返回 null */
    private fun groupPreview(d: JsonElement?): GroupPreview? {
        // A reply without an id means no group, so the result is null. qrJoin defaults to true
        // when absent, unlike isMember, which defaults to false.
        val id = long(d, "id") ?: return null
        return GroupPreview(
            id, str(d, "groupNo") ?: "", str(d, "name") ?: "", int(d, "memberCount") ?: 0,
            str(d, "notice") ?: "", bool(d, "qrJoin") ?: true, bool(d, "isMember") ?: false,
            obj(d, "owner")?.let { str(it, "nickname") } ?: ""
        )
    }

    /**
     * 扫码/输入编号直接进群：POST /groups/join。
     * 返回 Pair<joined, conversationId>。
     */
    fun joinGroupByNo(groupNo: String): Pair<Boolean, Long> {
        val d = Api.post("/groups/join", mapBody("groupNo" to groupNo))
        // When the reply omits these fields, the result is (false, 0).
        return (bool(d, "joined") ?: false) to (long(d, "conversationId") ?: 0)
    }

    /** 群内改名：设置/修改当前用户在群内的昵称（PUT /groups/:id/members/me） */
    fun setGroupNickname(groupId: Long, nickname: String) =
        Api.put("/groups/$groupId/members/me", mapBody("nickname" to nickname))

    /** 修改群的「允许扫码进群」开关（PUT /groups/:id，qrJoin 传 1/0）。 */
    fun updateGroupQrJoin(groupId: Long, enabled: Boolean) =
        Api.put("/groups/$groupId", mapBody("qrJoin" to (if (enabled) 1 else 0)))

    fun createGroup(name: String, memberIds: List<Long>): GroupInfo? =
        Maps.group(Api.post("/groups", buildJsonObject {
            put("name", name)
            // memberIds is sent as a JSON array of numbers.
            put("memberIds", JsonArray(memberIds.map { JsonPrimitive(it) }))
        }))

    /**
     * Groups that Maps.group returns null for are dropped.
     */
    fun myGroups(): List<GroupInfo> = arrItems(Api.get("/groups")).mapNotNull { Maps.group(it) }

    fun groupDetail(groupId: Long): GroupInfo? = Maps.group(Api.get("/groups/$groupId"))

    /** 修改群设置：name / notice / joinType / qrJoin，为 null 的项不修改 */
    fun updateGroup(groupId: Long, name: String? = null, notice: String? = null, joinType: Int? = null, qrJoin: Int? = null) =
        Api.put("/groups/$groupId", mapBody("name" to name, "notice" to notice, "joinType" to joinType, "qrJoin" to qrJoin))

    /**
     * Dismissing uses POST, not DELETE.
     */
    fun dismissGroup(groupId: Long) = Api.post("/groups/$groupId/dismiss")
    /**
     * Returns the reply's added count, or 0 when that field is absent.
     */
    fun addGroupMembers(groupId: Long, userIds: List<Long>): Int =
        int(Api.post("/groups/$groupId/members", buildJsonObject {
            put("userIds", JsonArray(userIds.map { JsonPrimitive(it) }))
        }), "added") ?: 0

    /**
     * Removes one member by putting both the group id and the user id in the path.
     */
    fun removeGroupMember(groupId: Long, userId: Long) = Api.delete("/groups/$groupId/members/$userId")
    fun quitGroup(groupId: Long) = Api.post("/groups/$groupId/quit")
    /**
     * muted is sent in the body, so the same endpoint both sets and clears the group-wide mute.
     */
    fun muteAll(groupId: Long, muted: Boolean) = Api.post("/groups/$groupId/mute", mapBody("muted" to muted))

    /**
     * Both notice lists are mapped with Maps.notice and keep every item.
     */
    fun groupNotices(groupId: Long): List<GroupNotice> =
        arrItems(Api.get("/groups/$groupId/notices")).map { Maps.notice(it) }

    fun groupNotifications(): List<GroupNotice> =
        arrItems(Api.get("/groups/notifications")).map { Maps.notice(it) }

    data class PostPage(val list: List<Post>, val nextCursor: Long?)

    /** 帖子列表；hot 为 true 时请求热门排序。 */
    fun posts(cursor: Long? = null, hot: Boolean? = null): PostPage {
        /**
         * limit 20 is sent as an Int here. hot and cursor go as null when not given.
         */
        val d = Api.get("/posts", mapOf("cursor" to cursor, "hot" to hot, "limit" to 20))
        return PostPage(arr(d, "list").mapNotNull { Maps.post(it) }, long(d, "nextCursor"))
    }
    fun post(id: Long): Post? = Maps.post(Api.get("/posts/$id"))
    fun toggleLike(id: Long): Pair<Boolean, Int> {
        val d = Api.post("/posts/$id/like")
        // Same defaults as the moment like: (false, 0) when the fields are missing.
        return (bool(d, "liked") ?: false) to (int(d, "likeCount") ?: 0)
    }
    /**
     * The reply is mapped by Maps.comment, which gives null when it cannot map it.
     */
    fun comment(id: Long, content: String): PostComment? =
        Maps.comment(Api.post("/posts/$id/comments", mapBody("content" to content)))

    fun forward(id: Long, convIds: List<Long>): Int {
        val d = Api.post("/posts/$id/forward", buildJsonObject {
            put("conversationIds", JsonArray(convIds.map { JsonPrimitive(it) }))
        })
        // Returns the reply's forwarded count, or 0 when that field is absent.
        return int(d, "forwarded") ?: 0
    }

    // ---------- 万象星球 ----------
    /** 星球模块列表。 */
    fun planetModules(): List<PlanetModule> =
        arrItems(Api.get("/planet/modules")).map { Maps.module(it) }

    /** 全站用户总数 / 在线用户数。 */
    data class PlanetStats(val userCount: Int, val onlineCount: Int)

    fun planetStats(): PlanetStats {
        val d = Api.get("/planet/stats")
        /**
         * Either count defaults to 0 when the reply lacks it.
         */
        return PlanetStats(int(d, "userCount") ?: 0, int(d, "onlineCount") ?: 0)
    }

    // ---------- 系统 ----------
    /**
     * 检查版本更新；platform 参数固定传 1。
     */
    data class VersionInfo(
        val hasUpdate: Boolean, val force: Boolean, val versionName: String,
        val versionCode: Int, val downloadUrl: String, val notes: String
    )
    fun version(localCode: Int): VersionInfo {
        /**
         * The request is made with auth = false and sends the local version code as code.
         */
        val d = Api.get("/system/version", mapOf("platform" to 1, "code" to localCode), auth = false)
        /**
         * Fallback keys apply: versionName, then version; notes, then changelog. Example: a reply
         * with version 2.1 and changelog text fills versionName with 2.1 and notes with that text.
         * Missing flags read as false.
         */
        return VersionInfo(
            bool(d, "hasUpdate") ?: false, bool(d, "force") ?: false,
            str(d, "versionName") ?: str(d, "version") ?: "",
            int(d, "versionCode") ?: 0, str(d, "downloadUrl") ?: "", str(d, "notes") ?: str(d, "changelog") ?: ""
        )
    }

    /** 可用线路列表。 */
    fun lines(): List<LineInfo> = arrItems(Api.get("/system/lines")).map {
            // Each line field defaults to "" when absent.
            LineInfo(str(it, "name") ?: "", str(it, "baseUrl") ?: "", str(it, "wsUrl") ?: "")
        }

    /** 测试线路延迟（ms）。返回 -1 表示不可达。基于 HTTP /system/ping 的 RTT。 */
    fun ping(line: LineInfo): Long {
        // start is taken before the URL and client are built, so the measured time covers client
        // setup, connect and response.
        val start = System.currentTimeMillis()
        return try {
            // Trailing slashes on baseUrl are trimmed, so the path joins with exactly one slash.
            val url = line.baseUrl.trimEnd('/') + "/system/ping"
            val req = okhttp3.Request.Builder().url(url).build()
            // A fresh client with a 3-second call timeout is built per ping. A non-2xx answer
            // gives -1, and any exception, including a malformed URL or a timeout, also gives -1.
            okhttp3.OkHttpClient.Builder()
                .callTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                .build()
                .newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) System.currentTimeMillis() - start else -1L
                }
        } catch (_: Exception) { -1L }
    }

    /**
     * Returns null when the reply is not a JSON object. platformPhrases reads its quickPhrases
     * array, taking each element's primitive content. text asks /system/texts for one key and
     * reads the reply field of that same name, or "" when absent.
     */
    fun configs(): JsonObject? = Api.get("/system/configs") as? JsonObject
    /** 平台预设快捷短语（来自系统配置 quickPhrases）。 */
    fun platformPhrases(): List<String> =
        (configs()?.get("quickPhrases") as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
    /** 获取可配置文案。key 为单个文案键名。 */
    fun text(key: String): String = str(Api.get("/system/texts", mapOf("keys" to key)), key) ?: ""
    /**
     * A blank contact is turned into null, while content is always sent.
     */
    fun feedback(content: String, contact: String?) =
        Api.post("/feedback", mapBody("content" to content, "contact" to contact?.takeIf { it.isNotBlank() }))

    // ---------- 星豆 ----------
    fun beanAccount(): BeanAccount {
        // Every count defaults to 0, and hasPayPassword defaults to false.
        val d = Api.get("/beans/account")
        return BeanAccount(
            int(d, "balance") ?: 0,
            int(d, "totalIn") ?: 0,
            int(d, "totalOut") ?: 0,
            bool(d, "hasPayPassword") ?: false
        )
    }

    data class TxnPage(val list: List<BeanTxn>, val nextCursor: Long?)
    fun transactions(cursor: Long? = null): TxnPage {
        val d = Api.get("/beans/transactions", mapOf("cursor" to cursor))
        /**
         * Every item is kept, because this uses map rather than mapNotNull. No limit is sent.
         */
        return TxnPage(arr(d, "list").map { Maps.txn(it) }, long(d, "nextCursor"))
    }
    /**
     * Setting uses POST on the same path that changePayPassword reaches with PUT.
     */
    fun setPayPassword(pwd: String) = Api.post("/beans/pay-password", mapBody("password" to pwd))

    /** 修改支付密码（PUT，body { oldPassword, password }）。 */
    fun changePayPassword(old: String, new: String) =
        Api.put("/beans/pay-password", mapBody("oldPassword" to old, "password" to new))

    /** 验证支付密码是否正确。 */
    fun verifyPayPassword(pwd: String) =
        Api.post("/beans/pay-password/verify", mapBody("password" to pwd))

    // ---------- 多账号 ----------
    data class BoundAccounts(val phone: String, val maxAccounts: Int, val accounts: List<BoundAccount>)

    /** 已绑定账号列表 + 同手机最大绑定数。 */
    fun boundAccounts(): BoundAccounts {
        val d = Api.get("/accounts/bound")
        // maxAccounts defaults to 10 when absent. Here a Maps.boundAccount failure is not caught,
        // unlike in loginResult.
        return BoundAccounts(
            str(d, "phone") ?: "",
            int(d, "maxAccounts") ?: 10,
            arr(d, "accounts").map { Maps.boundAccount(it) }
        )
    }

    /** 使用密码切换到已绑定账号，返回与登录一致的 LoginResult。 */
    fun switchAccount(userId: Long, password: String): LoginResult {
        val d = Api.post("/accounts/switch", mapBody(
            "userId" to userId, "password" to password,
            "deviceId" to Api.deviceId, "deviceName" to Api.deviceName
        ))
        // The reply goes through the shared login parser, so its token and account-choice rules
        // apply. As with selectAccount, no appVersion is sent.
        return loginResult(d)
    }

    /** 移除已绑定账号。 */
    fun removeAccount(userId: Long) =
        Api.post("/accounts/remove", mapBody("userId" to userId))
}
