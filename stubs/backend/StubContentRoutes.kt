// Stand-in for the app's server (NOT the real backend): conversation, message, collection, post,
// moment, planet, system and bean endpoints.
package com.privazo.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// ---------------------------------------------------------------- conversations, messages, collects

internal fun Router.chatRoutes(h: Hub) {
    fun lastAt(c: Conv, uid: Long) = h.visible(c, uid).lastOrNull()?.createdAt ?: c.createdAt
    fun findMsg(msgId: String): Msg =
        h.convs.values.asSequence().flatMap { it.msgs.asSequence() }.firstOrNull { it.msgId == msgId } ?: fail("消息不存在", 40004)

    get("/conversations") {
        val list = h.convs.values.filter { c ->
            me.id in h.members(c) && !h.state(c, me.id).hidden && (c.type != 2 || h.groups[c.groupId]?.dismissed == false)
        }.sortedWith(compareByDescending<Conv> { h.state(it, me.id).pinned }.thenByDescending { lastAt(it, me.id) }.thenByDescending { it.id })
        jo("list" to list.map { h.convJson(it, me.id) })
    }
    get("/conversations/{id}") { h.convJson(h.conv(pl(0), me.id), me.id) }
    post("/conversations/single") {
        val u = h.user(body.l("userId") ?: fail("参数错误", 40000))
        if (u.id == me.id) fail("不能和自己聊天")
        val c = if (u.system) h.supportConv(me.id) else h.singleConv(me.id, u.id, true)!!
        h.state(c, me.id).hidden = false
        jo("conversationId" to c.id)
    }
    post("/conversations/support") {
        val c = h.supportConv(me.id)
        h.state(c, me.id).hidden = false
        jo("conversationId" to c.id)
    }
    get("/conversations/{id}/messages") {
        val c = h.conv(pl(0), me.id)
        val all = h.visible(c, me.id)
        var limit = (ql("limit") ?: 20).toInt().coerceIn(1, 1000)
        ql("maxSize")?.let { if (it > 0) limit = minOf(limit, it.toInt()) }
        val before = ql("beforeSeq")?.takeIf { it > 0 }
        val after = ql("afterSeq")
        val page = if (after != null) all.filter { it.seq > after }.take(limit) else all.filter { before == null || it.seq < before }.takeLast(limit)
        val oldest = page.firstOrNull()?.seq
        jo("list" to page.map { h.msgJson(it) }, "nextCursor" to oldest?.takeIf { o -> all.any { it.seq < o } },
            "recallWindowSeconds" to 120, "seq" to c.seq)
    }
    get("/conversations/{id}/sync") {
        val c = h.conv(pl(0), me.id)
        val since = ql("sinceSeq") ?: 0
        val rest = h.visible(c, me.id).filter { it.seq > since }
        jo("list" to rest.take(500).map { h.msgJson(it) }, "seq" to c.seq, "hasMore" to (rest.size > 500))
    }
    post("/messages") { h.msgJson(h.send(me.id, body, null)) }
    post("/conversations/{id}/read") {
        val c = h.conv(pl(0), me.id)
        h.markRead(c, me.id, body.l("seq") ?: c.seq)
        jo("lastReadSeq" to h.state(c, me.id).lastReadSeq, "unread" to h.unread(c, me.id))
    }
    put("/conversations/{id}/settings") {
        val c = h.conv(pl(0), me.id)
        val st = h.state(c, me.id)
        body.b("pinned")?.let { st.pinned = it }
        body.b("muted")?.let { st.muted = it }
        body.s("background")?.let { st.background = it }
        h.convJson(c, me.id)
    }
    delete("/conversations/{id}") {
        val c = h.conv(pl(0), me.id)
        val st = h.state(c, me.id)
        st.hidden = true; st.clearedSeq = c.seq; st.lastReadSeq = maxOf(st.lastReadSeq, c.seq)
        jo("deleted" to true)
    }
    post("/messages/{msgId}/recall") {
        val m = findMsg(params[0])
        val c = h.conv(m.convId, me.id)
        if (m.senderId != me.id) fail("只能撤回自己发送的消息", 40003)
        if (m.status == 2) fail("消息已撤回")
        if (now() - m.createdAt > 120_000) fail("超过2分钟的消息无法撤回")
        m.status = 2; m.content = ""; m.mediaUrl = ""
        h.members(c).forEach { h.push(it, "message.recall", jo("conversationId" to c.id, "msgId" to m.msgId)) }
        jo("recalled" to true, "msgId" to m.msgId)
    }
    post("/messages/{msgId}/collect") {
        val m = findMsg(params[0])
        val c = h.conv(m.convId, me.id)
        if (m.seq <= h.state(c, me.id).clearedSeq) fail("消息不存在", 40004)
        if (m.status == 2) fail("消息已撤回，无法收藏")
        if (m.type == 90) fail("该消息不支持收藏")
        val col = h.collects.firstOrNull { it.userId == me.id && it.msgId == m.msgId }
            ?: Collect(h.nid("collect"), me.id, m.msgId).also { h.collects += it }
        jo("id" to col.id, "collected" to true)
    }
    get("/collects") {
        h.collects.filter { it.userId == me.id }.sortedByDescending { it.id }.mapNotNull { col ->
            val m = runCatching { findMsg(col.msgId) }.getOrNull() ?: return@mapNotNull null
            jo("id" to col.id, "title" to h.preview(m), "createdAt" to iso(col.createdAt), "msgId" to m.msgId, "message" to h.msgJson(m))
        }
    }
    delete("/collects/{msgId}") {
        if (!h.collects.removeIf { it.userId == me.id && it.msgId == params[0] }) fail("收藏不存在", 40004)
        jo("removed" to 1)
    }
    delete("/collects") {
        // body {ids:[msgId...]} removes those; no "ids" at all removes everything
        val ids = if (body.containsKey("ids")) body.strs("ids").toSet() else null
        val before = h.collects.size
        h.collects.removeIf { it.userId == me.id && (ids == null || it.msgId in ids || it.id.toString() in ids) }
        jo("removed" to before - h.collects.size)
    }
    post("/reports") {
        val reason = body.s("reason")?.trim().orEmpty()
        if (reason.isEmpty()) fail("请选择举报原因")
        val r = jo("id" to h.nid("report"), "userId" to me.id, "targetType" to body.i("targetType"), "targetId" to body.l("targetId"),
            "reason" to reason, "detail" to body.s("detail").orEmpty(), "createdAt" to iso(now()))
        h.reports += r
        h.log("report from ${me.nickname}: $r")
        jo("id" to r["id"])
    }
}

// ---------------------------------------------------------------- posts, moments, planet, system, beans

internal fun Router.contentRoutes(h: Hub) {
    fun findPost(id: Long) = h.posts[id] ?: fail("快讯不存在", 40004)
    fun <T> page(all: List<T>, cursor: Long?, limit: Int, id: (T) -> Long, json: (T) -> JsonObject): JsonObject {
        val rest = all.filter { cursor == null || id(it) < cursor }
        val p = rest.take(limit)
        return jo("list" to p.map(json), "nextCursor" to if (rest.size > p.size) id(p.last()) else null)
    }

    get("/posts") {
        val hot = q("hot")?.toBoolean()
        val all = h.posts.values.filter { hot != true || it.isHot }.sortedByDescending { it.id }
        page(all, ql("cursor"), (ql("limit") ?: 20).toInt().coerceIn(1, 50), { it.id }) { h.postJson(it, me.id, false) }
    }
    get("/posts/{id}") { h.postJson(findPost(pl(0)), me.id, true) }
    post("/posts/{id}/like") {
        val p = findPost(pl(0))
        if (!p.likes.remove(me.id)) p.likes += me.id
        jo("liked" to (me.id in p.likes), "likeCount" to p.likes.size)
    }
    post("/posts/{id}/comments") {
        val p = findPost(pl(0))
        val text = body.s("content")?.trim().orEmpty()
        if (text.isEmpty()) fail("评论内容不能为空")
        if (text.length > 500) fail("评论最多500个字")
        val c = Comment(h.nid("comment"), p.id, me.id, text)
        p.comments += c
        h.commentJson(c, me.id)
    }
    post("/posts/{id}/forward") {
        val p = findPost(pl(0))
        val ids = body.longs("conversationIds").distinct()
        if (ids.isEmpty()) fail("请选择要转发的会话")
        var n = 0
        var firstError: String? = null
        for (cid in ids) try {
            h.send(me.id, jo("conversationId" to cid, "type" to 7, "postId" to p.id, "content" to p.title), null); n++
        } catch (e: ApiError) { firstError = firstError ?: e.message }
        if (n == 0) fail(firstError ?: "转发失败")
        jo("forwarded" to n)
    }

    fun moment(id: Long, viewer: Long) = h.moments[id]?.takeIf { h.canSee(it, viewer) } ?: fail("动态不存在或不可见", 40004)
    fun Ctx.momentPage(filter: (Moment) -> Boolean) =
        page(h.moments.values.filter(filter).sortedByDescending { it.id }, ql("cursor"), (ql("limit") ?: 20).toInt().coerceIn(1, 50), { it.id }) { h.momentJson(it, me.id) }

    get("/moments") {
        val uid = ql("userId")
        if (uid != null) momentPage { it.userId == uid && h.canSee(it, me.id) }
        else momentPage { it.userId == me.id || (h.isFriend(me.id, it.userId) && h.canSee(it, me.id)) }
    }
    get("/moments/mine") { momentPage { it.userId == me.id } }
    get("/moments/{id}") { h.momentJson(moment(pl(0), me.id), me.id) }
    post("/moments") {
        val content = body.s("content")?.trim().orEmpty()
        val media = body.strs("media").filter { it.isNotBlank() }
        if (content.isEmpty() && media.isEmpty()) fail("动态内容不能为空")
        if (content.length > 2000) fail("动态内容最多2000个字")
        if (media.size > 9) fail("最多上传9张图片")
        val vis = body.i("visibility") ?: 0
        if (vis !in 0..2) fail("可见范围参数错误")
        val m = Moment(h.nid("moment"), me.id, content, body.s("location")?.trim()?.take(50).orEmpty(), media, vis)
        h.moments[m.id] = m
        h.momentJson(m, me.id)
    }
    delete("/moments/{id}") {
        val m = moment(pl(0), me.id)
        if (m.userId != me.id) fail("只能删除自己的动态", 40003)
        h.moments.remove(m.id)
        jo("deleted" to true)
    }
    put("/moments/{id}/visibility") {
        val m = moment(pl(0), me.id)
        if (m.userId != me.id) fail("只能修改自己的动态", 40003)
        val vis = body.i("visibility") ?: fail("参数错误", 40000)
        if (vis !in 0..2) fail("可见范围参数错误")
        m.visibility = vis
        jo("visibility" to vis)
    }
    post("/moments/{id}/like") {
        val m = moment(pl(0), me.id)
        if (!m.likes.remove(me.id)) m.likes += me.id
        jo("liked" to (me.id in m.likes), "likeCount" to m.likes.size)
    }
    post("/moments/{id}/comments") {
        val m = moment(pl(0), me.id)
        val text = body.s("content")?.trim().orEmpty()
        if (text.isEmpty()) fail("评论内容不能为空")
        if (text.length > 500) fail("评论最多500个字")
        val reply = body.l("replyToUserId")?.let { h.user(it).id }
        val c = Comment(h.nid("mcomment"), m.id, me.id, text, reply)
        m.comments += c
        h.commentJson(c, me.id)
    }
    delete("/moments/comments/{id}") {
        val id = pl(0)
        val m = h.moments.values.firstOrNull { mm -> mm.comments.any { it.id == id } } ?: fail("评论不存在", 40004)
        val c = m.comments.first { it.id == id }
        if (c.userId != me.id && m.userId != me.id) fail("无权删除该评论", 40003)
        m.comments.remove(c)
        jo("deleted" to true)
    }

    get("/planet/modules") { h.modules }
    get("/planet/stats") {
        jo("userCount" to h.users.values.count { !it.system && !it.deactivated }, "onlineCount" to h.conns.map { it.userId }.distinct().size)
    }

    get("/system/configs", auth = false) { h.configs }
    get("/system/texts", auth = false) {
        val keys = q("keys")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        JsonObject(keys.associateWith { js(h.texts[it].orEmpty()) })
    }
    get("/system/lines", auth = false) {
        listOf(jo("name" to "默认线路", "baseUrl" to h.baseUrl, "wsUrl" to h.wsUrl), jo("name" to "备用线路", "baseUrl" to h.baseUrl, "wsUrl" to h.wsUrl))
    }
    get("/system/version", auth = false) {
        val code = ql("code") ?: 0
        val has = code < h.versionCode
        jo("hasUpdate" to has, "force" to (has && code < h.minVersionCode), "versionName" to h.versionName, "versionCode" to h.versionCode,
            "downloadUrl" to "${h.baseUrl}/download/privazo-${h.versionName}.apk", "notes" to h.versionNotes)
    }
    post("/system/crash", auth = false) {
        h.log("crash report: ${body.s("message")} (app ${body.s("appVersion")}, ${body.s("deviceModel")})")
        jo("received" to true)
    }
    post("/system/track", auth = false) {
        val events = body["events"] as? JsonArray ?: JsonArray(emptyList())
        h.log("track: ${events.size} event(s) ${events.mapNotNull { (it as? JsonObject)?.s("event") }.distinct().take(10)}")
        jo("accepted" to events.size)
    }
    post("/feedback") {
        val content = body.s("content")?.trim().orEmpty()
        if (content.isEmpty()) fail("反馈内容不能为空")
        if (content.length > 1000) fail("反馈内容最多1000个字")
        val f = jo("id" to h.nid("feedback"), "userId" to me.id, "content" to content, "contact" to body.s("contact").orEmpty(), "createdAt" to iso(now()))
        h.feedback += f
        h.log("feedback from ${me.nickname}: $content")
        jo("id" to f["id"])
    }

    fun verifyPay(u: User, pwd: String?) {
        if (u.payPassword == null) fail("尚未设置支付密码")
        if (u.payLockUntil > now()) fail("支付密码错误次数过多，请30分钟后再试", 40029)
        if (pwd != u.payPassword) {
            if (++u.payFails >= 5) { u.payFails = 0; u.payLockUntil = now() + 30 * 60_000L }
            fail("支付密码错误", 40003)
        }
        u.payFails = 0
    }
    get("/beans/account") {
        val mine = h.txns.filter { it.userId == me.id }
        jo("balance" to me.beans, "totalIn" to mine.filter { it.change > 0 }.sumOf { it.change },
            "totalOut" to -mine.filter { it.change < 0 }.sumOf { it.change }, "hasPayPassword" to (me.payPassword != null))
    }
    get("/beans/transactions") {
        page(h.txns.filter { it.userId == me.id }.sortedByDescending { it.id }, ql("cursor"), 20, { it.id }) {
            jo("id" to it.id, "txnNo" to it.txnNo, "bizType" to it.bizType, "changeAmount" to it.change, "beforeBalance" to it.before,
                "afterBalance" to it.after, "remark" to it.remark, "createdAt" to iso(it.createdAt))
        }
    }
    post("/beans/pay-password") {
        if (me.payPassword != null) fail("已设置支付密码，请使用修改支付密码")
        me.payPassword = h.checkPayPassword(body.s("password"))
        jo("hasPayPassword" to true)
    }
    put("/beans/pay-password") {
        verifyPay(me, body.s("oldPassword"))
        val p = h.checkPayPassword(body.s("password"))
        if (p == me.payPassword) fail("新密码不能与原密码相同")
        me.payPassword = p
        jo("hasPayPassword" to true)
    }
    post("/beans/pay-password/verify") { verifyPay(me, body.s("password")); jo("verified" to true) }
}
