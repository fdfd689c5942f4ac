// Stand-in for the app's server (NOT the real backend): auth, user, friend and group endpoints.
package com.privazo.stub

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

// ---------------------------------------------------------------- auth

internal fun Router.authRoutes(h: Hub) {
    fun codeGroup(scene: String) = if (scene == "change_phone") "change_phone" else "login"

    post("/auth/sms/send", auth = false) {
        val raw = body.s("phone")
        val phone = h.normPhone(raw)
        val scene = body.s("scene")?.ifBlank { null } ?: "login"
        val code = (100000 + h.rnd.nextInt(900000)).toString()
        h.sms["$phone|${codeGroup(scene)}"] = code to now()
        h.lastCodes[phone] = code
        h.log("SMS code for ${raw?.trim()} ($scene): $code")
        jo("mock" to true, "expireSeconds" to 300)
    }
    post("/auth/captcha/init", auth = false) { jo("enabled" to false) }

    post("/auth/register/login", auth = false) {
        val phone = h.normPhone(body.s("phone"))
        h.useCode(phone, "login", body.s("code"))
        val accts = h.accountsOf(phone)
        when (accts.size) {
            0 -> h.createUser(phone).let { u -> h.log("registered ${u.nickname} (id ${u.id}) for $phone"); h.loginJson(u, dev(), true) }
            1 -> h.loginJson(accts[0], dev(), false)
            else -> h.selectJson(phone, accts)
        }
    }
    post("/auth/account/select", auth = false) {
        val g = h.grant(body.s("selectToken"))
        val uid = body.l("userId") ?: fail("请选择账号")
        val u = h.accountsOf(g.phone).firstOrNull { it.id == uid && it.id in g.ids } ?: fail("账号不存在", 40004)
        h.loginJson(u, dev(), false)
    }
    post("/auth/account/create", auth = false) {
        val g = h.grant(body.s("selectToken"))
        val pwd = h.checkPassword(body.s("password"))
        val pay = body.s("payPassword")?.ifBlank { null }?.let { h.checkPayPassword(it) }
        val u = h.createUser(g.phone, password = pwd, bonus = "ACCOUNT_CREATE")
        u.payPassword = pay
        h.log("created sub-account ${u.nickname} (id ${u.id}) for ${g.phone}")
        h.loginJson(u, dev(), true)
    }
    post("/auth/password/login", auth = false) {
        val phone = h.normPhone(body.s("phone"))
        val pwd = body.s("password")?.ifEmpty { null } ?: fail("请输入密码")
        val accts = h.accountsOf(phone).ifEmpty { fail("该手机号未注册") }
        val uid = body.l("userId")
        if (uid != null) {
            val u = accts.firstOrNull { it.id == uid } ?: fail("账号不存在", 40004)
            if (u.password == null) fail("该账号未设置密码，请使用验证码登录")
            if (u.password != pwd) fail("密码错误")
            return@post h.loginJson(u, dev(), false)
        }
        val ok = accts.filter { it.password == pwd }
        when {
            ok.isEmpty() -> fail(if (accts.all { it.password == null }) "该账号未设置密码，请使用验证码登录" else "密码错误")
            ok.size == 1 -> h.loginJson(ok[0], dev(), false)
            else -> h.selectJson(phone, ok)
        }
    }
    post("/auth/token/refresh", auth = false) {
        val old = h.refreshIdx[body.s("refreshToken")]
        if (old == null || old.refreshExp < now() || h.users[old.userId]?.deactivated != false) fail("登录已过期，请重新登录", 40100)
        h.revoke(old)
        val s = Session("at_" + h.hex(32), "rt_" + h.hex(32), old.userId, old.deviceId, now() + 2 * 3600_000L, old.refreshExp)
        h.sessions[s.access] = s; h.refreshIdx[s.refresh] = s
        h.conns.filter { it.token == old.access }.forEach { it.token = s.access }
        jo("accessToken" to s.access, "refreshToken" to s.refresh, "expiresIn" to 7200)
    }
    post("/auth/password/set") { me.password = h.checkPassword(body.s("password")); jo("hasPassword" to true) }
    post("/auth/logout") {
        val s = session!!
        h.revokeWhere("logout") { it.access == s.access }
        h.log("logout ${me.nickname} (id ${me.id})")
        null
    }
}

internal fun Hub.useCode(phone: String, group: String, code: String?) {
    if (code.isNullOrBlank()) fail("请输入验证码")
    val rec = sms["$phone|$group"]
    if (rec == null || rec.first != code.trim()) fail("验证码错误")
    if (now() - rec.second > 5 * 60_000L) fail("验证码已过期，请重新获取")
    sms.remove("$phone|$group")
}

// ---------------------------------------------------------------- user, devices, quick phrases, accounts

internal fun Router.userRoutes(h: Hub) {
    get("/user/me") { h.accountJson(me) }
    put("/user/profile") {
        body.s("nickname")?.let { val n = it.trim(); if (n.isEmpty() || n.length > 20) fail("昵称长度需为1-20个字符"); me.nickname = n }
        body.s("avatar")?.let { me.avatar = it }
        body.i("gender")?.let { if (it !in 0..2) fail("性别参数错误"); me.gender = it }
        body.s("birthday")?.let { b ->
            if (b.isNotBlank()) {
                val d = runCatching { LocalDate.parse(b.trim().take(10)) }.getOrNull() ?: fail("生日格式不正确")
                if (d.isAfter(LocalDate.now())) fail("生日不能晚于今天")
            }
            me.birthday = b.trim().take(10)
        }
        body.s("signature")?.let { if (it.length > 60) fail("个性签名最多60个字"); me.signature = it }
        body.s("patText")?.let { if (it.length > 20) fail("拍一拍文案最多20个字"); me.patText = it }
        body.s("emoji")?.let { if (it.isNotBlank()) me.emoji = it.trim() }
        body.b("readReceipt")?.let { me.readReceipt = it }
        h.accountJson(me)
    }
    post("/user/avatar") {
        val url = h.storeMedia(upload(), "image/jpeg")
        me.avatar = url
        jo("url" to url)
    }
    post("/media/upload") { jo("url" to h.storeMedia(upload(), "application/octet-stream")) }
    get("/user/qrcode") { jo("content" to "privazo://user/${me.starNo}", "starNo" to me.starNo, "nickname" to me.nickname, "avatar" to me.avatar) }
    get("/user/{starNo}") {
        val u = h.users.values.firstOrNull { it.starNo == params[0] && !it.deactivated && !it.system } ?: fail("用户不存在", 40004)
        h.userJson(u, me.id)
    }
    get("/user/{id}/detail") {
        val u = h.user(pl(0))
        jo("user" to h.userJson(u, me.id), "isFriend" to h.isFriend(me.id, u.id), "blocked" to h.blocked(me.id, u.id),
            "remark" to h.remark(me.id, u.id), "conversationId" to (h.singleConv(me.id, u.id, false)?.id ?: 0))
    }
    post("/user/{id}/pat") {
        val u = h.user(pl(0))
        if (u.id != me.id && !h.isFriend(me.id, u.id)) fail("只能拍一拍好友")
        val toName = if (u.id == me.id) "自己" else u.nickname
        val data = jo("fromId" to me.id, "toId" to u.id, "fromName" to me.nickname,
            "toName" to (toName + u.patText.ifBlank { "" }.let { if (it.isEmpty()) "" else " $it" }), "text" to "拍了拍")
        h.push(u.id, "user.pat", data)
        if (u.id != me.id) h.push(me.id, "user.pat", data)
        data
    }
    post("/user/password/change") {
        val newPwd = h.checkPassword(body.s("newPassword"))
        if (me.password != null && me.password != body.s("oldPassword")) fail("原密码错误")
        me.password = newPwd
        jo("hasPassword" to true)
    }
    post("/user/friend-verify") {
        me.friendVerify = body.b("enabled") ?: fail("参数错误", 40000)
        jo("friendVerify" to me.friendVerify)
    }
    post("/user/teen-mode") {
        val on = body.b("enabled") ?: fail("参数错误", 40000)
        val pwd = body.s("password")?.ifBlank { null }
        if (on && !me.teenMode) {
            if (pwd == null || pwd.length !in 4..6 || !pwd.all { it.isDigit() }) fail("请设置4-6位数字的青少年模式密码")
            me.teenMode = true; me.teenPassword = pwd
        } else if (!on && me.teenMode) {
            if (pwd == null) fail("请输入青少年模式密码")
            if (pwd != me.teenPassword) fail("密码错误")
            me.teenMode = false; me.teenPassword = null
        }
        jo("teenMode" to me.teenMode)
    }
    get("/user/realname") {
        if (me.realStatus == 0) jo("status" to 0, "realName" to "", "idCard" to "")
        else jo("status" to me.realStatus, "realName" to me.realName.take(1) + "*".repeat(me.realName.length - 1),
            "idCard" to me.idCard.take(3) + "*".repeat(11) + me.idCard.takeLast(4))
    }
    post("/user/realname") {
        if (me.realStatus == 2) fail("已完成实名认证")
        val name = body.s("realName")?.trim().orEmpty()
        val id = body.s("idCard")?.trim()?.uppercase().orEmpty()
        if (name.length < 2 || name.length > 30) fail("请输入正确的姓名")
        if (!Regex("\\d{17}[\\dX]").matches(id)) fail("身份证号格式不正确")
        me.realName = name; me.idCard = id; me.realStatus = 2
        h.log("realname verified for ${me.nickname} (id ${me.id})")
        jo("status" to 2)
    }
    post("/user/phone/change") {
        val phone = h.normPhone(body.s("newPhone"))
        if (phone == me.phone) fail("新手机号不能与原手机号相同")
        h.useCode(phone, "change_phone", body.s("code"))
        if (h.accountsOf(phone).size >= 10) fail("该手机号绑定的账号已达上限")
        val old = me.phone
        me.phone = phone
        h.addBeans(me, 0, "CHANGE_PHONE", "手机号由 ${old.take(3)}****${old.takeLast(4)} 变更为 ${phone.take(3)}****${phone.takeLast(4)}")
        jo("phone" to phone)
    }
    post("/user/deactivate") {
        me.deactivated = true
        h.log("deactivated ${me.nickname} (id ${me.id}), reason: ${body.s("reason").orEmpty()}")
        h.revokeWhere("deactivated") { it.userId == me.id }
        jo("deactivated" to true)
    }
    get("/user/devices") {
        h.devices.filter { it.userId == me.id }.sortedByDescending { it.lastActive }.map {
            jo("id" to it.id, "deviceId" to it.deviceId, "deviceName" to it.deviceName, "appVersion" to it.appVersion,
                "lastActive" to iso(it.lastActive), "kicked" to (if (it.kicked) 1 else 0), "current" to (it.deviceId == session!!.deviceId))
        }
    }
    delete("/user/devices/{id}") {
        val d = h.devices.firstOrNull { it.id == pl(0) && it.userId == me.id } ?: fail("设备不存在", 40004)
        if (d.deviceId == session!!.deviceId) fail("不能下线当前设备")
        d.kicked = true
        h.revokeWhere("kicked") { it.userId == me.id && it.deviceId == d.deviceId }
        h.log("device ${d.deviceId} of ${me.nickname} kicked")
        jo("kicked" to true)
    }

    fun phrases(uid: Long) = h.phrases.getOrPut(uid) { mutableListOf() }
    fun phraseJson(uid: Long) = phrases(uid).map { jo("id" to it.first, "content" to it.second) }
    get("/user/quick-phrases") { phraseJson(me.id) }
    post("/user/quick-phrases") {
        val c = body.s("content")?.trim().orEmpty()
        if (c.isEmpty()) fail("短语内容不能为空")
        if (c.length > 50) fail("短语最多50个字")
        val list = phrases(me.id)
        if (list.any { it.second == c }) fail("该短语已存在")
        if (list.size >= 20) fail("最多添加20条快捷短语")
        list += h.nid("phrase") to c
        phraseJson(me.id)
    }
    delete("/user/quick-phrases/{id}") {
        if (!phrases(me.id).removeIf { it.first == pl(0) }) fail("短语不存在", 40004)
        phraseJson(me.id)
    }

    get("/accounts/bound") {
        jo("phone" to me.phone, "maxAccounts" to 10, "accounts" to h.accountsOf(me.phone).map { h.boundJson(it, me.id) })
    }
    post("/accounts/switch") {
        val u = h.accountsOf(me.phone).firstOrNull { it.id == body.l("userId") } ?: fail("账号不存在或未绑定当前手机号", 40004)
        if (u.password == null) fail("该账号未设置密码，请使用验证码登录")
        if (u.password != body.s("password")) fail("密码错误")
        h.loginJson(u, dev(), false)
    }
    post("/accounts/remove") {
        val uid = body.l("userId") ?: fail("参数错误", 40000)
        if (uid == me.id) fail("不能移除当前登录的账号")
        val u = h.accountsOf(me.phone).firstOrNull { it.id == uid } ?: fail("账号不存在", 40004)
        u.phone = ""
        h.revokeWhere("unbound") { it.userId == uid }
        jo("removed" to true)
    }
}

internal fun Hub.storeMedia(f: Triple<ByteArray, String, String>, fallbackMime: String): String {
    val (bytes, name, mime0) = f
    if (bytes.isEmpty()) fail("文件为空")
    if (bytes.size > 20 * 1024 * 1024) fail("文件不能超过20MB")
    val mime = mime0.ifBlank { fallbackMime }
    val ext = name.substringAfterLast('.', "").lowercase().takeIf { it.isNotEmpty() && it.length <= 5 && it.all { c -> c.isLetterOrDigit() } }
        ?: when (mime) { "image/png" -> "png"; "image/jpeg" -> "jpg"; "image/gif" -> "gif"; "image/webp" -> "webp"
            "audio/amr" -> "amr"; "audio/aac" -> "aac"; "audio/mp4", "audio/m4a" -> "m4a"; "video/mp4" -> "mp4"; else -> "bin" }
    val id = hex(16)
    media[id] = Media(id, bytes, mime)
    return "/media/$id.$ext"
}

// ---------------------------------------------------------------- friends, blacklist, groups

internal fun Router.socialRoutes(h: Hub) {
    get("/friends") {
        // (letter, display name, json) for every friend; letter = first char of remark/nickname if A-Z, else "#"
        val all = h.friends[me.id].orEmpty().keys.mapNotNull { h.users[it] }.filter { !it.deactivated }.map { f ->
            val display = h.remark(me.id, f.id).ifBlank { f.nickname }
            val c = display.firstOrNull()?.uppercaseChar()
            val letter = if (c != null && c in 'A'..'Z') c.toString() else "#"
            Triple(letter, display, JsonObject(h.userJson(f, me.id) + ("letter" to js(letter))))
        }
        val byLetter = all.groupBy { it.first }
        val keys = byLetter.keys.filter { it != "#" }.sorted() + listOfNotNull("#".takeIf { it in byLetter })
        jo("groups" to keys.associateWith { k -> byLetter[k]!!.sortedBy { it.second }.map { it.third } }, "total" to all.size)
    }
    get("/friends/requests") {
        h.requests.filter { it.toId == me.id }.sortedByDescending { it.createdAt }.mapNotNull { r ->
            h.users[r.fromId]?.let { jo("id" to r.id, "from" to h.userJson(it, me.id), "toId" to r.toId, "message" to r.message,
                "status" to r.status, "createdAt" to iso(r.createdAt)) }
        }
    }
    post("/friends/requests") {
        val t = h.user(body.l("toId") ?: fail("参数错误", 40000))
        if (t.id == me.id) fail("不能添加自己为好友")
        if (t.system) fail("不能添加该账号为好友")
        if (h.isFriend(me.id, t.id) && h.isFriend(t.id, me.id)) fail("你们已经是好友了")
        if (h.blocked(me.id, t.id)) fail("你已将对方加入黑名单，请先移出黑名单")
        if (h.blocked(t.id, me.id)) fail("对方拒绝添加你为好友")
        val msg = body.s("message")?.trim()?.take(50)?.ifEmpty { null } ?: "我是${me.nickname}"
        val reverse = h.requests.firstOrNull { it.fromId == t.id && it.toId == me.id && it.status == 0 }
        if (!t.friendVerify || reverse != null) {
            reverse?.status = 1
            h.makeFriends(me.id, t.id)
            val c = h.singleConv(me.id, t.id, true)!!
            h.push(t.id, "friend.accepted", jo("userId" to me.id))
            h.push(me.id, "friend.accepted", jo("userId" to t.id))
            return@post jo("added" to true, "needVerify" to false, "conversationId" to c.id)
        }
        val r = h.requests.firstOrNull { it.fromId == me.id && it.toId == t.id && it.status == 0 }
            ?.also { it.message = msg; it.createdAt = now() }
            ?: FriendReq(h.nid("request"), me.id, t.id, msg, 0, now()).also { h.requests += it }
        h.push(t.id, "friend.request", jo("message" to "${me.nickname} 请求添加你为好友", "requestId" to r.id, "fromId" to me.id))
        jo("added" to false, "needVerify" to true, "requestId" to r.id)
    }
    post("/friends/requests/{id}/handle") {
        val r = h.requests.firstOrNull { it.id == pl(0) && it.toId == me.id } ?: fail("好友申请不存在", 40004)
        if (r.status != 0) fail("该申请已处理")
        when (body.s("action")) {
            "accept" -> {
                val from = h.user(r.fromId)
                if (h.blocked(from.id, me.id)) fail("对方已将你加入黑名单")
                r.status = 1
                h.blocks[me.id]?.remove(from.id)
                h.makeFriends(me.id, from.id)
                val c = h.singleConv(me.id, from.id, true)!!
                h.push(from.id, "friend.accepted", jo("userId" to me.id))
                jo("conversationId" to c.id, "status" to 1)
            }
            "reject" -> { r.status = 2; jo("status" to 2) }
            else -> fail("无效的操作")
        }
    }
    put("/friends/{id}") {
        val id = pl(0)
        val map = h.friends[me.id]?.takeIf { it.containsKey(id) } ?: fail("对方不是你的好友")
        val remark = body.s("remark")?.trim().orEmpty()
        if (remark.length > 20) fail("备注最多20个字")
        map[id] = remark
        jo("remark" to remark)
    }
    delete("/friends/{id}") {
        val id = pl(0)
        if (!h.isFriend(me.id, id)) fail("对方不是你的好友")
        h.friends[me.id]?.remove(id); h.friends[id]?.remove(me.id)
        jo("deleted" to true)
    }
    get("/friends/blacklist") { h.blocks[me.id].orEmpty().mapNotNull { h.users[it] }.map { h.userJson(it, me.id) } }
    post("/friends/blacklist") {
        val t = h.user(body.l("targetId") ?: fail("参数错误", 40000))
        if (t.id == me.id) fail("不能将自己加入黑名单")
        h.blocks.getOrPut(me.id) { LinkedHashSet() } += t.id
        jo("blocked" to true)
    }
    delete("/friends/blacklist/{id}") {
        if (h.blocks[me.id]?.remove(pl(0)) != true) fail("对方不在黑名单中")
        jo("blocked" to false)
    }
    get("/friends/search") {
        val k = q("keyword") ?: return@get emptyList<Any>()
        h.users.values.filter { !it.deactivated && !it.system && it.id != me.id && (it.starNo == k || it.nickname.contains(k, true)) }
            .take(50).map { h.userJson(it, me.id) }
    }

    // ---------- groups ----------
    fun group(id: Long): Group = h.groups[id]?.takeIf { !it.dismissed } ?: fail("群聊不存在或已解散", 40004)
    fun Ctx.member(g: Group): Member = g.members[me.id] ?: fail("你不在该群聊中", 40003)
    fun Ctx.admin(g: Group): Member = member(g).also { if (it.role < 1) fail("仅群主或管理员可操作", 40003) }
    fun names(ids: List<Long>) = ids.mapNotNull { h.users[it]?.nickname }.joinToString("、")

    post("/groups") {
        val ids = body.longs("memberIds").distinct().filter { it != me.id }
        if (ids.isEmpty()) fail("请至少选择一位好友")
        ids.forEach { if (!h.isFriend(me.id, it) || h.users[it]?.deactivated != false) fail("只能邀请好友入群") }
        val name = body.s("name")?.trim()?.ifEmpty { null } ?: names(listOf(me.id) + ids.take(2)).take(30)
        if (name.length > 30) fail("群名称最多30个字")
        var no: String
        do { no = (1_000_000 + h.rnd.nextInt(9_000_000)).toString() } while (h.groups.values.any { it.groupNo == no })
        val gid = h.nid("group")
        val c = Conv(h.nid("conv"), 2, emptyList(), gid).also { h.convs[it.id] = it }
        val g = Group(gid, no, name, me.id, c.id)
        h.groups[gid] = g
        g.members[me.id] = Member(me.id, 2)
        ids.forEach { g.members[it] = Member(it, 0) }
        h.gEvent(g, "create", "${me.nickname} 创建了群聊「$name」", me.id)
        h.gEvent(g, "join", "${me.nickname} 邀请 ${names(ids)} 加入了群聊", me.id)
        h.log("group ${g.groupNo} \"$name\" created by ${me.nickname}")
        h.groupJson(g, me.id)
    }
    get("/groups") {
        h.groups.values.filter { !it.dismissed && me.id in it.members }.sortedByDescending { it.createdAt }.map { h.groupJson(it, me.id, false) }
    }
    get("/groups/notifications") {
        val mine = h.groups.values.filter { me.id in it.members }.map { it.id }.toSet()
        h.notices.filter { it.groupId in mine }.sortedByDescending { it.id }.take(100).map { h.noticeJson(it, me.id) }
    }
    get("/groups/byNo/{groupNo}") {
        val g = h.groups.values.firstOrNull { it.groupNo == params[0] && !it.dismissed } ?: fail("群聊不存在", 40004)
        jo("id" to g.id, "groupNo" to g.groupNo, "name" to g.name, "memberCount" to g.members.size, "notice" to g.notice,
            "qrJoin" to g.qrJoin, "isMember" to (me.id in g.members), "owner" to h.users[g.ownerId]?.let { h.userJson(it, me.id) })
    }
    post("/groups/join") {
        val g = h.groups.values.firstOrNull { it.groupNo == body.s("groupNo")?.trim() && !it.dismissed } ?: fail("群聊不存在", 40004)
        if (me.id !in g.members) {
            if (!g.qrJoin) fail("该群已关闭扫码进群")
            if (g.members.size >= 500) fail("群成员已满")
            g.members[me.id] = Member(me.id, 0)
            h.gEvent(g, "join", "${me.nickname} 加入了群聊", me.id)
        }
        jo("joined" to true, "conversationId" to g.convId, "groupId" to g.id)
    }
    get("/groups/{id}") { h.groupJson(group(pl(0)), me.id) }
    put("/groups/{id}") {
        val g = group(pl(0)); admin(g)
        body.s("name")?.trim()?.let { n ->
            if (n.isEmpty() || n.length > 30) fail("群名称长度需为1-30个字")
            if (n != g.name) { g.name = n; h.gEvent(g, "rename", "${h.gName(g, me.id)} 修改群名为「$n」", me.id) }
        }
        body.s("notice")?.let { n ->
            if (n.length > 500) fail("群公告最多500个字")
            if (n != g.notice) { g.notice = n; h.gEvent(g, "notice", if (n.isBlank()) "${h.gName(g, me.id)} 清空了群公告" else "${h.gName(g, me.id)} 更新了群公告：$n", me.id) }
        }
        body.i("joinType")?.let { if (it !in 1..2) fail("参数错误", 40000); g.joinType = it }
        body.b("qrJoin")?.let { g.qrJoin = it }
        h.groupJson(g, me.id)
    }
    put("/groups/{id}/members/me") {
        val g = group(pl(0))
        val n = body.s("nickname")?.trim().orEmpty()
        if (n.length > 20) fail("群昵称最多20个字")
        member(g).nickname = n
        jo("nickname" to n)
    }
    post("/groups/{id}/members") {
        val g = group(pl(0)); val m = member(g)
        if (g.joinType == 2 && m.role < 1) fail("仅群主或管理员可邀请成员", 40003)
        val ids = body.longs("userIds").distinct().filter { it !in g.members }
        ids.forEach { if (!h.isFriend(me.id, it) || h.users[it]?.deactivated != false) fail("只能邀请好友入群") }
        if (g.members.size + ids.size > 500) fail("群成员已满")
        ids.forEach { g.members[it] = Member(it, 0) }
        if (ids.isNotEmpty()) h.gEvent(g, "join", "${h.gName(g, me.id)} 邀请 ${names(ids)} 加入了群聊", me.id)
        jo("added" to ids.size)
    }
    delete("/groups/{id}/members/{userId}") {
        val g = group(pl(0)); val m = admin(g)
        val target = g.members[pl(1)] ?: fail("对方不在群聊中", 40004)
        if (target.userId == me.id) fail("不能移除自己，请使用退出群聊")
        if (target.role >= m.role) fail("无权移除该成员", 40003)
        val name = h.gName(g, target.userId)
        g.members.remove(target.userId)
        h.gEvent(g, "remove", "${h.gName(g, me.id)} 将 $name 移出了群聊", me.id)
        jo("removed" to true)
    }
    post("/groups/{id}/quit") {
        val g = group(pl(0)); val m = member(g)
        if (m.role == 2) fail("群主不能退出群聊，请先解散群聊")
        val name = h.gName(g, me.id)
        g.members.remove(me.id)
        h.gEvent(g, "quit", "$name 退出了群聊", me.id)
        jo("quit" to true)
    }
    post("/groups/{id}/dismiss") {
        val g = group(pl(0))
        if (member(g).role != 2) fail("仅群主可解散群聊", 40003)
        h.gEvent(g, "dismiss", "群主 ${h.gName(g, me.id)} 解散了群聊", me.id)
        g.dismissed = true
        jo("dismissed" to true)
    }
    post("/groups/{id}/mute") {
        val g = group(pl(0)); admin(g)
        val on = body.b("muted") ?: fail("参数错误", 40000)
        if (on != g.muted) { g.muted = on; h.gEvent(g, "mute", "${h.gName(g, me.id)} ${if (on) "开启" else "关闭"}了全员禁言", me.id) }
        jo("muted" to g.muted)
    }
    get("/groups/{id}/notices") {
        val g = group(pl(0)); member(g)
        h.notices.filter { it.groupId == g.id }.sortedByDescending { it.id }.map { h.noticeJson(it, me.id) }
    }
}
