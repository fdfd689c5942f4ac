// Stand-in for the app's server (NOT the real backend): in-memory data model and domain logic
// of the stub used by tests and local runs.
package com.privazo.stub

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.WebSocket

// ---------------------------------------------------------------- helpers

internal class ApiError(val code: Int, msg: String) : Exception(msg)

internal fun fail(msg: String, code: Int = 40001): Nothing = throw ApiError(code, msg)

internal fun now() = System.currentTimeMillis()

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
internal fun iso(ms: Long): String =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(ISO)

/** Any Kotlin value (String/Number/Boolean/Map/Iterable/JsonElement/null) as a JsonElement. */
internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun jo(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.associate { it.first to js(it.second) })

private fun JsonObject.prim(k: String): JsonPrimitive? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }
internal fun JsonObject.s(k: String): String? = prim(k)?.contentOrNull
internal fun JsonObject.l(k: String): Long? =
    prim(k)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() ?: it.contentOrNull?.trim()?.toLongOrNull() }
internal fun JsonObject.i(k: String): Int? = l(k)?.toInt()
internal fun JsonObject.d(k: String): Double? = prim(k)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() }
internal fun JsonObject.b(k: String): Boolean? =
    prim(k)?.let { it.booleanOrNull ?: it.longOrNull?.let { n -> n != 0L } }
internal fun JsonObject.longs(k: String): List<Long> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.let { p -> p.longOrNull ?: p.contentOrNull?.toLongOrNull() } }.orEmpty()
internal fun JsonObject.strs(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }.orEmpty()

// ---------------------------------------------------------------- entities

internal class User(val id: Long, var starNo: String, var nickname: String, var phone: String) {
    var emoji = "🙂"; var avatar = ""; var password: String? = null; var payPassword: String? = null
    var gender = 0; var birthday = ""; var signature = ""; var patText = ""; var beans = 0
    var teenMode = false; var teenPassword: String? = null; var friendVerify = true; var readReceipt = true
    var realStatus = 0; var realName = ""; var idCard = ""
    var registerTime = now(); var deactivated = false; var system = false
    var payFails = 0; var payLockUntil = 0L
}

internal class Session(val access: String, val refresh: String, val userId: Long, val deviceId: String,
                       val accessExp: Long, val refreshExp: Long)

internal class Device(val id: Long, val userId: Long, val deviceId: String, var deviceName: String,
                      var appVersion: String, var lastActive: Long, var kicked: Boolean = false)

internal class DevInfo(val deviceId: String, val name: String, val appVersion: String)

internal class SelectGrant(val token: String, val phone: String, val ids: Set<Long>, val exp: Long)

internal class FriendReq(val id: Long, val fromId: Long, val toId: Long, var message: String,
                         var status: Int, var createdAt: Long)

internal class Msg(val id: Long, val clientMsgId: String, val convId: Long, val seq: Long, val senderId: Long,
                   val type: Int, var content: String, var mediaUrl: String, val duration: Int,
                   val lat: Double?, val lng: Double?, val locationName: String, val postId: Long?,
                   val createdAt: Long, var status: Int = 1) {
    val msgId get() = "m$id"
}

internal class ConvState {
    var lastReadSeq = 0L; var pinned = false; var muted = false; var background = ""
    var hidden = false; var clearedSeq = 0L
}

internal class Conv(val id: Long, val type: Int, val userIds: List<Long>, val groupId: Long = 0) {
    val createdAt = now()
    val msgs = mutableListOf<Msg>()
    var seq = 0L
    val states = HashMap<Long, ConvState>()
}

internal class Member(val userId: Long, var role: Int, var nickname: String = "", val joinedAt: Long = now())

internal class Group(val id: Long, val groupNo: String, var name: String, var ownerId: Long, val convId: Long) {
    val createdAt = now()
    var notice = ""; var joinType = 1; var qrJoin = true; var muted = false; var dismissed = false
    val members = LinkedHashMap<Long, Member>()
}

internal class GNotice(val id: Long, val groupId: Long, val type: String, val content: String,
                       val operatorId: Long, val createdAt: Long = now())

internal class Media(val id: String, val bytes: ByteArray, val mime: String)
internal class Collect(val id: Long, val userId: Long, val msgId: String, val createdAt: Long = now())
internal class Comment(val id: Long, val parentId: Long, val userId: Long, val content: String,
                       val replyToId: Long? = null, val createdAt: Long = now())

internal class Post(val id: Long, val title: String, val content: String, val isHot: Boolean,
                    val authorId: Long, val publishedAt: Long, val media: List<String>) {
    val likes = LinkedHashSet<Long>(); val comments = mutableListOf<Comment>()
}

internal class Moment(val id: Long, val userId: Long, val content: String, val location: String,
                      val media: List<String>, var visibility: Int, val createdAt: Long = now()) {
    val likes = LinkedHashSet<Long>(); val comments = mutableListOf<Comment>()
}

internal class Txn(val id: Long, val txnNo: String, val userId: Long, val bizType: String, val change: Int,
                   val before: Int, val after: Int, val remark: String, val createdAt: Long = now())

internal class Conn(val userId: Long, val deviceId: String, var token: String, val ws: WebSocket) {
    fun send(cmd: String, data: JsonObject) { ws.send(jo("cmd" to cmd, "data" to data).toString()) }
}

// ---------------------------------------------------------------- state + domain logic

/** All server state. Every access happens while holding the monitor of this object. */
internal class Hub(val log: (String) -> Unit) {
    var baseUrl = ""; var wsUrl = ""
    val rnd = SecureRandom()
    private val counters = HashMap<String, Long>()
    fun nid(kind: String, start: Long = 1): Long =
        (counters[kind] ?: start).also { counters[kind] = it + 1 }

    val users = LinkedHashMap<Long, User>()
    val sessions = HashMap<String, Session>()
    val refreshIdx = HashMap<String, Session>()
    val grants = HashMap<String, SelectGrant>()
    val sms = HashMap<String, Pair<String, Long>>()   // "phone|group" -> (code, time)
    val lastCodes = HashMap<String, String>()         // phone -> last code
    val devices = mutableListOf<Device>()
    val friends = HashMap<Long, LinkedHashMap<Long, String>>()  // user -> (friend -> remark)
    val blocks = HashMap<Long, LinkedHashSet<Long>>()
    val requests = mutableListOf<FriendReq>()
    val convs = LinkedHashMap<Long, Conv>()
    val groups = LinkedHashMap<Long, Group>()
    val notices = mutableListOf<GNotice>()
    val media = HashMap<String, Media>()
    val collects = mutableListOf<Collect>()
    val posts = LinkedHashMap<Long, Post>()
    val moments = LinkedHashMap<Long, Moment>()
    val txns = mutableListOf<Txn>()
    val phrases = HashMap<Long, MutableList<Pair<Long, String>>>()
    val reports = mutableListOf<JsonObject>()
    val feedback = mutableListOf<JsonObject>()
    val conns = mutableListOf<Conn>()
    var modules = listOf<JsonObject>()
    var texts = mapOf<String, String>()
    var configs = JsonObject(emptyMap())
    var versionCode = 7; var versionName = "1.0.5"; var minVersionCode = 3; var versionNotes = ""
    var supportId = 0L

    fun hex(n: Int) = (1..n).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")

    // ---------- users ----------
    fun user(id: Long?): User = users[id]?.takeIf { !it.deactivated } ?: fail("用户不存在", 40004)

    fun normPhone(raw: String?): String {
        var p = raw.orEmpty().filterNot { it.isWhitespace() || it == '-' || it == '(' || it == ')' }
        if (p.startsWith("+86")) p = p.substring(3) else if (p.startsWith("0086")) p = p.substring(4)
        if (p.isEmpty()) fail("请输入手机号")
        val digits = p.removePrefix("+")
        if (digits.length !in 5..15 || !digits.all { it.isDigit() }) fail("手机号格式不正确")
        return p
    }

    fun accountsOf(phone: String) = users.values.filter { it.phone == phone && !it.deactivated && !it.system }

    fun newStarNo(): String {
        while (true) {
            val s = (10_000_000 + rnd.nextInt(90_000_000)).toString()
            if (users.values.none { it.starNo == s }) return s
        }
    }

    fun createUser(phone: String, nickname: String? = null, password: String? = null,
                   bonus: String = "REGISTER_BONUS", starNo: String? = null): User {
        if (accountsOf(phone).size >= 10) fail("该手机号绑定的账号已达上限（10个）")
        val id = nid("user", 10001)
        val u = User(id, starNo ?: newStarNo(), nickname ?: "星友${id % 10000}", phone)
        u.password = password
        users[id] = u
        addBeans(u, 100, bonus, if (bonus == "REGISTER_BONUS") "注册赠送星豆" else "新建账号赠送星豆")
        return u
    }

    fun addBeans(u: User, amount: Int, biz: String, remark: String) {
        val before = u.beans
        u.beans += amount
        val id = nid("txn")
        txns += Txn(id, "T" + iso(now()).filter { it.isDigit() } + "%04d".format(id % 10000), u.id, biz, amount, before, u.beans, remark)
    }

    fun checkPassword(p: String?): String {
        if (p.isNullOrEmpty()) fail("请输入密码")
        if (p.length !in 6..20) fail("密码长度需为6-20位")
        return p
    }

    fun checkPayPassword(p: String?): String {
        if (p == null || p.length != 6 || !p.all { it.isDigit() }) fail("支付密码必须是6位数字")
        return p
    }

    // ---------- sessions ----------
    fun issue(u: User, dev: DevInfo): Session {
        val s = Session("at_" + hex(32), "rt_" + hex(32), u.id, dev.deviceId, now() + 2 * 3600_000L, now() + 30 * 86400_000L)
        sessions[s.access] = s; refreshIdx[s.refresh] = s
        val d = devices.firstOrNull { it.userId == u.id && it.deviceId == dev.deviceId }
        if (d == null) devices += Device(nid("device"), u.id, dev.deviceId, dev.name, dev.appVersion, now())
        else { d.kicked = false; d.deviceName = dev.name.ifBlank { d.deviceName }; d.appVersion = dev.appVersion.ifBlank { d.appVersion }; d.lastActive = now() }
        return s
    }

    fun revoke(s: Session) { sessions.remove(s.access); refreshIdx.remove(s.refresh) }

    /** Revoke every session matching [pred] and close its sockets. */
    fun revokeWhere(reason: String, pred: (Session) -> Boolean) {
        val gone = sessions.values.filter(pred)
        gone.forEach { revoke(it) }
        val tokens = gone.map { it.access }.toSet()
        conns.filter { it.token in tokens }.forEach {
            it.send("socket.kick", jo("reason" to reason))
            it.ws.close(4001, reason)
            conns.remove(it)
        }
    }

    fun loginJson(u: User, dev: DevInfo, isNew: Boolean): JsonObject {
        val s = issue(u, dev)
        log("login ${u.nickname} (id ${u.id}, phone ${u.phone}) on device ${dev.deviceId}")
        return jo("accessToken" to s.access, "refreshToken" to s.refresh, "expiresIn" to 7200,
            "user" to accountJson(u), "isNewUser" to isNew, "needSetPassword" to (u.password == null),
            "needSelectAccount" to false, "selectToken" to "",
            "accounts" to accountsOf(u.phone).map { boundJson(it, u.id) }, "phone" to u.phone)
    }

    fun selectJson(phone: String, accts: List<User>): JsonObject {
        val g = SelectGrant("sel_" + hex(24), phone, accts.map { it.id }.toSet(), now() + 10 * 60_000L)
        grants[g.token] = g
        return jo("needSelectAccount" to true, "selectToken" to g.token,
            "isNewUser" to false, "needSetPassword" to false, "phone" to phone, "maxAccounts" to 10,
            "accounts" to accts.map { boundJson(it, null) })
    }

    fun grant(token: String?): SelectGrant =
        grants[token]?.takeIf { it.exp > now() } ?: fail("选择账号已超时，请重新登录")

    // ---------- relations ----------
    fun isFriend(a: Long, b: Long) = friends[a]?.containsKey(b) == true
    fun blocked(a: Long, b: Long) = blocks[a]?.contains(b) == true   // a blocked b
    fun online(uid: Long) = conns.any { it.userId == uid }
    fun remark(viewer: Long?, uid: Long) = viewer?.let { friends[it]?.get(uid) }.orEmpty()
    fun makeFriends(a: Long, b: Long) {
        friends.getOrPut(a) { LinkedHashMap() }.putIfAbsent(b, "")
        friends.getOrPut(b) { LinkedHashMap() }.putIfAbsent(a, "")
    }

    // ---------- JSON ----------
    fun userJson(u: User, viewer: Long? = null) = jo(
        "id" to u.id, "starNo" to u.starNo, "nickname" to u.nickname, "avatar" to u.avatar, "emoji" to u.emoji,
        "gender" to u.gender, "signature" to u.signature, "patText" to u.patText, "online" to online(u.id),
        "remark" to remark(viewer, u.id), "registerTime" to iso(u.registerTime))

    fun accountJson(u: User) = JsonObject(userJson(u) + jo(
        "phone" to u.phone, "beans" to u.beans, "hasPassword" to (u.password != null),
        "hasPayPassword" to (u.payPassword != null), "teenMode" to u.teenMode, "friendVerify" to u.friendVerify,
        "readReceipt" to u.readReceipt, "realnameStatus" to u.realStatus, "countryCode" to "+86",
        "birthday" to u.birthday))

    fun boundJson(u: User, current: Long?) = jo("id" to u.id, "starNo" to u.starNo, "nickname" to u.nickname,
        "emoji" to u.emoji, "avatar" to u.avatar, "current" to (u.id == current), "beans" to u.beans,
        "hasPassword" to (u.password != null))

    fun msgJson(m: Msg) = jo(
        "id" to m.id, "msgId" to m.msgId, "clientMsgId" to m.clientMsgId, "conversationId" to m.convId,
        "seq" to m.seq, "senderId" to m.senderId, "senderName" to (users[m.senderId]?.nickname ?: ""),
        "senderAvatar" to (users[m.senderId]?.avatar ?: ""), "type" to m.type, "content" to m.content,
        "mediaUrl" to m.mediaUrl, "duration" to m.duration, "latitude" to m.lat, "longitude" to m.lng,
        "locationName" to m.locationName, "postId" to m.postId, "createdAt" to iso(m.createdAt), "status" to m.status)

    fun preview(m: Msg): String = if (m.status == 2) "[消息已撤回]" else when (m.type) {
        2 -> "[图片]"; 3 -> "[语音]"; 4 -> "[视频]"; 5 -> "[表情]"; 6 -> "[位置] ${m.locationName}".trim()
        7 -> "[快讯] ${m.content}"; 8 -> "[文件]"; else -> m.content
    }

    // ---------- conversations ----------
    fun members(c: Conv): List<Long> =
        if (c.type == 2) groups[c.groupId]?.members?.keys?.toList().orEmpty() else c.userIds

    fun state(c: Conv, uid: Long) = c.states.getOrPut(uid) { ConvState() }

    fun conv(id: Long?, uid: Long): Conv {
        val c = convs[id] ?: fail("会话不存在", 40004)
        if (uid !in members(c)) fail("你不在该会话中", 40003)
        return c
    }

    fun visible(c: Conv, uid: Long): List<Msg> { val cut = state(c, uid).clearedSeq; return c.msgs.filter { it.seq > cut } }

    fun unread(c: Conv, uid: Long): Int {
        val st = state(c, uid)
        return c.msgs.count { it.seq > maxOf(st.lastReadSeq, st.clearedSeq) && it.senderId != uid && it.status == 1 }
    }

    fun convJson(c: Conv, uid: Long): JsonObject {
        val st = state(c, uid)
        val target: JsonObject = when (c.type) {
            1 -> users[c.userIds.first { it != uid }]!!.let { userJson(it, uid) }
            2 -> groups[c.groupId]!!.let { jo("id" to it.id, "name" to it.name, "groupNo" to it.groupNo, "memberCount" to it.members.size) }
            else -> jo("id" to supportId, "name" to "星球小助手", "emoji" to "🤖")
        }
        val last = visible(c, uid).lastOrNull()
        return jo("conversationId" to c.id, "type" to c.type, "target" to target,
            "lastMessage" to last?.let { msgJson(it) }, "lastMsgAt" to iso(last?.createdAt ?: c.createdAt),
            "unread" to unread(c, uid), "pinned" to st.pinned, "muted" to st.muted, "background" to st.background,
            "seq" to c.seq, "lastReadSeq" to st.lastReadSeq)
    }

    fun singleConv(a: Long, b: Long, create: Boolean): Conv? =
        convs.values.firstOrNull { it.type == 1 && it.userIds.toSet() == setOf(a, b) }
            ?: if (!create) null else Conv(nid("conv"), 1, listOf(a, b)).also { convs[it.id] = it }

    fun supportConv(uid: Long): Conv =
        convs.values.firstOrNull { it.type == 3 && uid in it.userIds } ?: Conv(nid("conv"), 3, listOf(uid, supportId)).also {
            convs[it.id] = it
            append(it, supportId, 1, "您好，我是星球小助手 🤖 有任何问题都可以在这里留言，我们会尽快回复。")
        }

    // ---------- messages ----------
    fun append(c: Conv, senderId: Long, type: Int, content: String, mediaUrl: String = "", duration: Int = 0,
               lat: Double? = null, lng: Double? = null, locationName: String = "", postId: Long? = null,
               clientMsgId: String = "", at: Long = now()): Msg {
        val m = Msg(nid("msg"), clientMsgId, c.id, ++c.seq, senderId, type, content, mediaUrl, duration,
            lat, lng, locationName, postId, at)
        c.msgs += m
        members(c).forEach { state(c, it).hidden = false }
        if (senderId != 0L) state(c, senderId).lastReadSeq = m.seq
        return m
    }

    /** ack to [origin], echo to the sender's other sockets, new to every other member. */
    fun deliver(c: Conv, m: Msg, origin: Conn?) {
        origin?.send("message.ack", jo("conversationId" to c.id, "clientMsgId" to m.clientMsgId, "msgId" to m.msgId, "seq" to m.seq))
        val mj = msgJson(m)
        members(c).forEach { skipped(it) }
        for (k in conns.toList()) {
            if (k === origin || k.userId !in members(c)) continue
            k.send(if (k.userId == m.senderId) "message.echo" else "message.new", jo("conversationId" to c.id, "message" to mj))
        }
    }

    fun push(uid: Long, cmd: String, data: JsonObject) { skipped(uid); conns.filter { it.userId == uid }.forEach { it.send(cmd, data) } }

    /** (user, device) pairs that a push skipped while their socket was closed: socket.reconnect on the next open. */
    val missed = HashSet<Pair<Long, String>>()
    fun skipped(uid: Long) = sessions.values.filter { s -> s.userId == uid && conns.none { it.userId == uid && it.deviceId == s.deviceId } }
        .forEach { missed += uid to it.deviceId }

    /** message.send (WS) and POST /messages share this: validates, stores, pushes. */
    fun send(senderId: Long, b: JsonObject, origin: Conn?): Msg {
        val c = conv(b.l("conversationId") ?: fail("缺少会话ID"), senderId)
        val clientMsgId = b.s("clientMsgId").orEmpty()
        if (clientMsgId.isNotBlank()) c.msgs.firstOrNull { it.senderId == senderId && it.clientMsgId == clientMsgId }?.let { dup ->
            origin?.send("message.ack", jo("conversationId" to c.id, "clientMsgId" to clientMsgId, "msgId" to dup.msgId, "seq" to dup.seq))
            return dup
        }
        when (c.type) {
            1 -> {
                val peer = c.userIds.first { it != senderId }
                if (users[peer]?.deactivated != false) fail("对方账号已注销")
                if (blocked(senderId, peer)) fail("你已将对方加入黑名单，请先移出黑名单")
                if (blocked(peer, senderId)) fail("消息已发出，但被对方拒收了")
                if (!isFriend(senderId, peer) || !isFriend(peer, senderId)) fail("对方已不是你的好友，请先添加好友")
            }
            2 -> {
                val g = groups[c.groupId]!!
                if (g.dismissed) fail("该群聊已解散")
                if (g.muted && (g.members[senderId]?.role ?: 0) == 0) fail("全员禁言中，仅群主和管理员可发言")
            }
        }
        val type = b.i("type") ?: 1
        val content = b.s("content").orEmpty().trim()
        val mediaUrl = b.s("mediaUrl").orEmpty()
        when (type) {
            1 -> { if (content.isEmpty()) fail("消息内容不能为空"); if (content.length > 5000) fail("消息内容过长") }
            2, 3, 4, 8 -> if (mediaUrl.isBlank()) fail("缺少媒体文件")
            5 -> if (content.isEmpty() && mediaUrl.isBlank()) fail("消息内容不能为空")
            6 -> if (b.d("latitude") == null || b.d("longitude") == null) fail("缺少位置信息")
            7 -> if (posts[b.l("postId")] == null) fail("快讯不存在")
            else -> fail("不支持的消息类型")
        }
        val m = append(c, senderId, type, content, mediaUrl, b.i("duration") ?: 0, b.d("latitude"), b.d("longitude"),
            b.s("locationName").orEmpty(), b.l("postId"), clientMsgId)
        deliver(c, m, origin)
        if (c.type == 3 && senderId != supportId) {
            val text = if (type == 1) "已收到您的消息「${content.take(20)}」，客服会尽快回复您～" else "已收到您发送的${preview(m)}，客服会尽快处理～"
            deliver(c, append(c, supportId, 1, text), null)
        }
        return m
    }

    fun markRead(c: Conv, uid: Long, seq: Long) {
        val st = state(c, uid)
        st.lastReadSeq = maxOf(st.lastReadSeq, minOf(seq, c.seq))
        if (users[uid]?.readReceipt == true)
            members(c).filter { it != uid }.forEach { push(it, "message.read", jo("conversationId" to c.id, "seq" to st.lastReadSeq, "userId" to uid)) }
    }

    // ---------- groups ----------
    fun gName(g: Group, uid: Long) = g.members[uid]?.nickname?.ifBlank { null } ?: users[uid]?.nickname ?: "用户"

    /** Records a group notice and mirrors it as a type-90 message in the group conversation. */
    fun gEvent(g: Group, type: String, content: String, operator: Long) {
        notices += GNotice(nid("notice"), g.id, type, content, operator)
        val c = convs[g.convId] ?: return
        deliver(c, append(c, 0, 90, content), null)
    }

    fun groupJson(g: Group, viewer: Long, withMembers: Boolean = true): JsonObject {
        val me = g.members[viewer]
        val ms = g.members.values.sortedWith(compareByDescending<Member> { it.role }.thenBy { it.joinedAt })
        return jo("id" to g.id, "groupNo" to g.groupNo, "name" to g.name, "ownerId" to g.ownerId,
            "owner" to users[g.ownerId]?.let { userJson(it, viewer) }, "notice" to g.notice,
            "memberCount" to g.members.size, "joinType" to g.joinType, "qrJoin" to g.qrJoin, "muted" to g.muted,
            "myRole" to (me?.role ?: -1), "isMember" to (me != null), "conversationId" to g.convId,
            "qrContent" to "privazo://group/${g.groupNo}", "createdAt" to iso(g.createdAt),
            "members" to if (!withMembers) emptyList<Any>() else ms.mapNotNull { m ->
                users[m.userId]?.let { jo("user" to userJson(it, viewer), "role" to m.role, "isMe" to (m.userId == viewer), "groupNickname" to m.nickname) }
            })
    }

    fun noticeJson(n: GNotice, viewer: Long) = jo("id" to n.id, "groupId" to n.groupId,
        "groupName" to groups[n.groupId]?.name.orEmpty(), "type" to n.type, "content" to n.content,
        "operator" to users[n.operatorId]?.let { userJson(it, viewer) }, "createdAt" to iso(n.createdAt))

    // ---------- posts / moments ----------
    fun commentJson(c: Comment, viewer: Long) = jo("id" to c.id, "user" to users[c.userId]?.let { userJson(it, viewer) },
        "replyTo" to c.replyToId?.let { users[it] }?.let { userJson(it, viewer) }, "content" to c.content, "createdAt" to iso(c.createdAt))

    fun postJson(p: Post, viewer: Long, withComments: Boolean) = jo("id" to p.id, "title" to p.title, "content" to p.content,
        "isHot" to p.isHot, "likeCount" to p.likes.size, "commentCount" to p.comments.size, "publishedAt" to iso(p.publishedAt),
        "media" to p.media.map { jo("type" to "image", "url" to it) }, "author" to users[p.authorId]?.let { userJson(it, viewer) },
        "liked" to (viewer in p.likes), "comments" to if (withComments) p.comments.map { commentJson(it, viewer) } else emptyList())

    fun canSee(m: Moment, viewer: Long): Boolean = m.userId == viewer || (users[m.userId]?.deactivated == false &&
        !blocked(m.userId, viewer) && when (m.visibility) { 0 -> true; 1 -> isFriend(m.userId, viewer); else -> false })

    fun momentJson(m: Moment, viewer: Long) = jo("id" to m.id, "user" to users[m.userId]?.let { userJson(it, viewer) },
        "content" to m.content, "location" to m.location,
        "media" to m.media.map { jo("type" to (if (it.endsWith(".mp4") || it.endsWith(".mov")) 2 else 1), "url" to it) },
        "likeCount" to m.likes.size, "commentCount" to m.comments.size, "createdAt" to iso(m.createdAt),
        "liked" to (viewer in m.likes), "mine" to (m.userId == viewer), "visibility" to m.visibility,
        "likes" to m.likes.mapNotNull { users[it]?.let { u -> userJson(u, viewer) } },
        "comments" to m.comments.map { commentJson(it, viewer) })
}
