/*
 * Turns backend JSON elements into the app's UI data models, one mapping function per model, with
 * each missing field replaced by a fixed default rather than failing. Nested objects reuse the
 * other mappers: conversations, posts, moments, comments, notices and group members all go through
 * user(), lists go through mapNotNull so unparseable entries are dropped, and every timestamp
 * passes through time() or date(). Most mappers that return a nullable model treat a missing "id"
 * as "no object". The functions keep no state, so they can be called in any order.
 */
package com.privazo.app.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** 把后端 JSON 结构映射成 UI 侧数据模型 */
object Maps {

    /**
     * Formats an ISO-like timestamp for list display. For "YYYY-MM-DDTHH:MM:SS", the T becomes a
     * space, date is the first 10 characters and hm is characters 11 to 15. The result is "HH:MM"
     * when date equals Store.nowDate(), and "MM-DD" otherwise. Input shorter than 16 characters
     * yields just the date part.
     */
    fun time(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        val s = iso.replace("T", " ")
        val date = s.substring(0, minOf(10, s.length))
        val hm = if (s.length >= 16) s.substring(11, 16) else ""
        val today = Store.nowDate()
        // date.substring(5) is only reached when hm is non-blank, which needs at least 16
        // characters, so date is always 10 characters long here and the call cannot go out of
        // range.
        return if (hm.isBlank()) date else if (date == today) hm else date.substring(5)
    }

    /**
     * Keeps only the first 10 characters and swaps dashes for dots, so "YYYY-MM-DD..." becomes
     * "YYYY.MM.DD"; null gives "".
     */
    fun date(iso: String?): String = iso?.take(10)?.replace("-", ".") ?: ""

    /**
     * Returns null for a null or JSON-null element, or when no id can be read, so callers can
     * chain it on optional nested objects such as "author" or "replyTo".
     */
    fun user(e: JsonElement?): UserBrief? {
        if (e == null || e is JsonNull) return null
        val id = e.long("id") ?: return null
        return UserBrief(
            id = id,
            starNo = e.str("starNo") ?: "",
            nickname = e.str("nickname") ?: "",
            avatar = e.str("avatar") ?: "",
            emoji = e.str("emoji") ?: "",
            gender = e.int("gender") ?: 0,
            signature = e.str("signature") ?: "",
            patText = e.str("patText") ?: "",
            online = e.bool("online") ?: false,
            remark = e.str("remark") ?: "",
            registerTime = e.str("registerTime") ?: "",
        )
    }

    /**
     * Unlike user(), there is no explicit JsonNull check; a null result depends only on long("id")
     * yielding null. Non-empty defaults apply to three fields: friendVerify is true, countryCode
     * is "+86" and realnameStatus is 0.
     */
    fun account(e: JsonElement?): Account? {
        val id = e.long("id") ?: return null
        return Account(
            id = id,
            nickname = e.str("nickname") ?: "",
            starNo = e.str("starNo") ?: "",
            emoji = e.str("emoji") ?: "",
            avatar = e.str("avatar") ?: "",
            phone = e.str("phone") ?: "",
            beans = (e.int("beans") ?: 0),
            gender = e.int("gender") ?: 0,
            signature = e.str("signature") ?: "",
            hasPassword = e.bool("hasPassword") ?: false,
            teenMode = e.bool("teenMode") ?: false,
            friendVerify = e.bool("friendVerify") ?: true,
            realnameStatus = e.int("realnameStatus") ?: 0,
            countryCode = e.str("countryCode") ?: "+86",
            registerTime = e.str("registerTime") ?: "",
            birthday = e.str("birthday") ?: "",
        )
    }

    /**
     * type and status both default to 1. fromMe is false whenever senderId is missing, because a
     * null never equals myId. A status of 2 marks the message as recalled. createdAt is kept raw
     * next to the formatted time, so the full timestamp stays available.
     */
    fun message(e: JsonElement?, myId: Long): Message? {
        val convId = e.long("conversationId") ?: return null
        val type = e.int("type") ?: 1
        val status = e.int("status") ?: 1
        val content = e.str("content") ?: ""
        return Message(
            id = e.long("id") ?: 0,
            msgId = e.str("msgId") ?: "",
            clientMsgId = e.str("clientMsgId") ?: "",
            conversationId = convId,
            seq = e.long("seq") ?: 0,
            senderId = e.long("senderId") ?: 0,
            fromMe = (e.long("senderId") == myId),
            type = type,
            text = content,
            mediaUrl = e.str("mediaUrl") ?: "",
            duration = e.int("duration") ?: 0,
            latitude = e.double("latitude"),
            longitude = e.double("longitude"),
            locationName = e.str("locationName") ?: "",
            postId = e.long("postId"),
            time = time(e.str("createdAt")),
            createdAt = e.str("createdAt") ?: "",
            status = status,
            recalled = (status == 2),
        )
    }

    /**
     * A recall (status 2) overrides the type label. Types 1, 90, a missing type (0) and any
     * unlisted type all show the raw content text.
     */
    fun messagePreview(m: JsonElement?): String {
        val type = m.int("type") ?: 0
        val status = m.int("status") ?: 1
        if (status == 2) return "[消息已撤回]"
        return when (type) {
            1 -> m.str("content") ?: ""
            2 -> "[图片]"
            3 -> "[语音]"
            4 -> "[视频]"
            5 -> "[表情]"
            6 -> "[位置]"
            7 -> "[快讯]"
            8 -> "[文件]"
            90 -> m.str("content") ?: ""
            else -> m.str("content") ?: ""
        }
    }

    /**
     * Types 2 and 3 take the title from target.name. Any other type treats target as a user and
     * prefers a non-blank remark over the nickname. The face mapping differs from the title: type
     * 3 gets the robot emoji rather than the group one. user(target) is parsed again for each
     * field that needs it.
     */
    fun conversation(e: JsonElement): Conversation {
        val type = e.int("type") ?: 1
        val target = e.obj("target")
        val title = when (type) {
            2, 3 -> target?.str("name") ?: "群聊"
            else -> user(target)?.let { if (it.remark.isNotBlank()) it.remark else it.nickname } ?: "未知用户"
        }
        return Conversation(
            id = e.long("conversationId") ?: 0,
            type = type,
            title = title,
            face = when (type) { 1 -> user(target)?.face ?: "🙂"; 2 -> "👥"; else -> "🤖" },
            avatar = if (type == 1) user(target)?.avatar ?: "" else "",
            targetId = target?.long("id") ?: 0,
            lastMessage = messagePreview(e.obj("lastMessage")),
            lastTime = time(e.str("lastMsgAt")),
            unread = e.int("unread") ?: 0,
            pinned = e.bool("pinned") ?: false,
            muted = e.bool("muted") ?: false,
            background = e.str("background") ?: "",
            seq = e.long("seq") ?: 0,
            lastReadSeq = e.long("lastReadSeq") ?: 0,
            online = user(target)?.online ?: false,
        )
    }

    /**
     * The nickname goes into name, and remark is stored separately. The sender-supplied letter is
     * copied unchanged.
     */
    fun friend(v: JsonElement): Friend {
        val nick = v.str("nickname") ?: ""
        val remark = v.str("remark") ?: ""
        val letter = v.str("letter") ?: ""
        return Friend(
            id = v.long("id") ?: 0,
            name = nick,
            starNo = v.str("starNo") ?: "",
            emoji = v.str("emoji") ?: "",
            avatar = v.str("avatar") ?: "",
            online = v.bool("online") ?: false,
            letter = letter,
            remark = remark,
            signature = v.str("signature") ?: "",
        )
    }

    /**
     * Reads the other party from "from", falls back to "user", and returns null when neither
     * object is present.
     */
    fun request(e: JsonElement): FriendRequest? {
        val u = e.obj("from") ?: e.obj("user") ?: return null
        return FriendRequest(
            id = e.long("id") ?: 0,
            userId = u.long("id") ?: 0,
            nickname = u.str("nickname") ?: "",
            starNo = u.str("starNo") ?: "",
            emoji = u.str("emoji") ?: "",
            message = e.str("message") ?: "",
            status = e.int("status") ?: 0,
            createdAt = time(e.str("createdAt")),
        )
    }

    /**
     * Returns null when the nested user has no id, and group() then drops that member through
     * mapNotNull.
     */
    fun groupMember(e: JsonElement): GroupMember? {
        val u = user(e.obj("user")) ?: return null
        val gn = e.str("groupNickname") ?: ""
        return GroupMember(u, e.int("role") ?: 0, e.bool("isMe") ?: false, gn)
    }

    /**
     * joinType defaults to 1 and qrJoin to true. members is empty when "members" is absent,
     * assuming arr() yields an empty collection in that case.
     */
    fun group(e: JsonElement?): GroupInfo? {
        val id = e.long("id") ?: return null
        return GroupInfo(
            id = id,
            groupNo = e.str("groupNo") ?: "",
            name = e.str("name") ?: "",
            ownerId = e.long("ownerId") ?: 0,
            notice = e.str("notice") ?: "",
            memberCount = e.int("memberCount") ?: 0,
            joinType = e.int("joinType") ?: 1,
            muted = e.bool("muted") ?: false,
            myRole = e.int("myRole") ?: 0,
            conversationId = e.long("conversationId") ?: 0,
            qrJoin = e.bool("qrJoin") ?: true,
            members = e.arr("members").mapNotNull { groupMember(it) },
        )
    }

    fun notice(e: JsonElement): GroupNotice {
        return GroupNotice(
            id = e.long("id") ?: 0,
            groupId = e.long("groupId") ?: 0,
            groupName = e.str("groupName") ?: "",
            type = e.str("type") ?: "",
            content = e.str("content") ?: "",
            operatorName = user(e.obj("operator"))?.nickname ?: "",
            time = time(e.str("createdAt")),
        )
    }

    fun post(e: JsonElement?): Post? {
        val id = e.long("id") ?: return null
        return Post(
            id = id,
            title = e.str("title") ?: "",
            content = e.str("content") ?: "",
            hot = e.bool("isHot") ?: false,
            likeCount = e.int("likeCount") ?: 0,
            commentCount = e.int("commentCount") ?: 0,
            publishedAt = date(e.str("publishedAt")),
            media = e.arr("media").mapNotNull { m ->
                val url = m.str("url") ?: return@mapNotNull null
                // Post media carries its type as a string, defaulting to "image". Entries without
                // a url are skipped.
                PostMedia(m.str("type") ?: "image", url)
            },
            author = user(e.obj("author")),
            liked = e.bool("liked") ?: false,
            comments = e.arr("comments").mapNotNull { comment(it) },
        )
    }

    fun moment(e: JsonElement?): Moment? {
        val id = e.long("id") ?: return null
        return Moment(
            id = id,
            user = user(e.obj("user")),
            content = e.str("content") ?: "",
            location = e.str("location") ?: "",
            media = e.arr("media").mapNotNull { m ->
                val url = m.str("url") ?: return@mapNotNull null
                // Moment media carries an integer type: 2 maps to "video", and anything else,
                // including a missing type (default 1), maps to "image".
                PostMedia(if ((m.int("type") ?: 1) == 2) "video" else "image", url)
            },
            likeCount = e.int("likeCount") ?: 0,
            commentCount = e.int("commentCount") ?: 0,
            time = time(e.str("createdAt")),
            liked = e.bool("liked") ?: false,
            mine = e.bool("mine") ?: false,
            visibility = e.int("visibility") ?: 0,
            likes = e.arr("likes").mapNotNull { user(it) },
            comments = e.arr("comments").mapNotNull { momentComment(it) },
        )
    }

    fun momentComment(e: JsonElement?): MomentComment? {
        val id = e.long("id") ?: return null
        return MomentComment(
            id = id,
            user = user(e.obj("user")),
            replyTo = user(e.obj("replyTo")),
            content = e.str("content") ?: "",
            createdAt = time(e.str("createdAt")),
        )
    }

    /**
     * Never returns null, so mapNotNull in post() keeps every comment; a comment with no id gets
     * id 0.
     */
    fun comment(e: JsonElement?): PostComment = PostComment(
        id = e.long("id") ?: 0,
        user = user(e.obj("user")),
        content = e.str("content") ?: "",
        createdAt = time(e.str("createdAt")),
    )

    fun txn(e: JsonElement): BeanTxn = BeanTxn(
        id = e.long("id") ?: 0,
        txnNo = e.str("txnNo") ?: "",
        bizType = e.str("bizType") ?: "",
        changeAmount = e.int("changeAmount") ?: 0,
        beforeBalance = e.int("beforeBalance") ?: 0,
        afterBalance = e.int("afterBalance") ?: 0,
        remark = e.str("remark") ?: "",
        createdAt = time(e.str("createdAt")),
    )

    fun device(e: JsonElement): DeviceInfo = DeviceInfo(
        id = e.long("id") ?: 0,
        deviceId = e.str("deviceId") ?: "",
        deviceName = e.str("deviceName") ?: "",
        appVersion = e.str("appVersion") ?: "",
        lastActive = time(e.str("lastActive")),
        kicked = (e.int("kicked") ?: 0) == 1,
    )

    fun module(e: JsonElement): PlanetModule = PlanetModule(
        key = e.str("key") ?: "",
        name = e.str("name") ?: "",
        icon = e.str("icon") ?: "",
        enabled = e.bool("enabled") ?: false,
        action = e.str("action") ?: "toast",
    )

    fun boundAccount(e: JsonElement): BoundAccount = BoundAccount(
        id = e.long("id") ?: 0,
        starNo = e.str("starNo") ?: "",
        nickname = e.str("nickname") ?: "",
        emoji = e.str("emoji") ?: "",
        avatar = e.str("avatar") ?: "",
        isCurrent = e.bool("current") ?: e.bool("isCurrent") ?: false,
        beans = e.int("beans") ?: 0,
    )

    /** 把好友列表按字母分组为 字母 -> List<Friend> */
    fun friendGroups(e: JsonElement?): Map<String, List<Friend>> {
        // Accepts two shapes: an object under "groups" that already maps letters to arrays, or a
        // flat array that is bucketed locally.
        val out = linkedMapOf<String, MutableList<Friend>>()
        val groups = e.obj("groups")
        if (groups != null) {
            for ((letter, list) in groups) {
                // The server's letter keys are used as given. A letter whose array is empty never
                // gets a bucket, because getOrPut only runs for each item.
                for (f in list.arrItems()) out.getOrPut(letter) { mutableListOf() }.add(friend(f))
            }
        } else {
            for (f in e.arrItems()) {
                val fr = friend(f)
                val c = fr.displayName.firstOrNull()?.uppercaseChar()
                // The first character of displayName is uppercased, so "alice" goes under "A".
                // Digits, symbols, non-Latin characters and empty names all go under "#".
                val letter = if (c != null && c in 'A'..'Z') c.toString() else "#"
                out.getOrPut(letter) { mutableListOf() }.add(fr)
            }
        }
        // Keys are sorted by natural String order, so "#" (code 0x23) comes before "A". mapValues
        // keeps that order and sorts each bucket by displayName.
        return out.toSortedMap().mapValues { it.value.sortedBy { f -> f.displayName } }
    }
}
