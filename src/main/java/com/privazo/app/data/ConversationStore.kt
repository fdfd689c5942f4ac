/*
 * Keeps the signed-in account's conversation list and per-conversation message lists as Compose
 * state, written by HTTP loads, WebSocket pushes and the user's own sends. A send first appends an
 * optimistic local message with a negative id and status 0, then sends it over the WebSocket; if
 * that send fails, the message waits in the outbox until resendAll sends it again in order. Pushes
 * reach onPush through the listener registered in init, and are matched back to local messages by
 * clientMsgId (echo, ack, fail) or by msgId (recall). Message lists are mostly rewritten through
 * putMessages or merge, which drop duplicate msgIds and order by seq, and conversation rows are
 * changed through updateConv, which re-sorts the list each time.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 会话 / 消息的内存数据源。WS 推送、HTTP 响应与发送操作都写入这里。
 *
 * 不变量：
 * - 消息按 msgId 去重；本地乐观消息 id<0、status=0（发送中）。
 * - 服务端确认只更新 msgId/seq/time/status。
 * - lastReadSeq 只增不减。
 */
object ConversationStore {
    /**
     * merge keeps only the newest 300 messages by seq; for example, 250 cached plus 100 new
     * distinct messages leaves 300, with the 50 lowest-seq ones dropped.
     */
    private const val MSG_CACHE_MAX = 300

    /**
     * Only init assigns this, because of the private setter.
     */
    var accountId by mutableStateOf(0L)
        private set

    // Compose 状态容器：在重组作用域内读取的界面会随值变化而重组。
    internal var listState by mutableStateOf<List<Conversation>>(emptyList())
    /**
     * Every write stores a new list under the conversation id instead of mutating the old one, so
     * the state map registers a change.
     */
    internal val messagesState = mutableStateMapOf<Long, List<Message>>()
    /**
     * A missing key and a stored null both mean no further page, which is what hasMore checks.
     */
    internal val nextCursorState = mutableStateMapOf<Long, Long?>()
    /**
     * The values are seconds; canRecall multiplies them by 1000 before comparing with elapsed
     * milliseconds.
     */
    internal val recallWindowState = mutableStateMapOf<Long, Int>()

    fun conversations(): List<Conversation> = listState

    fun get(id: Long): Conversation? = listState.firstOrNull { it.id == id }

    fun messages(convId: Long): List<Message> = messagesState[convId] ?: emptyList()

    fun hasMore(convId: Long): Boolean = nextCursorState[convId] != null

    /** This is 120 seconds until loadHistory stores the server value. */
    fun recallWindow(convId: Long): Int = recallWindowState[convId] ?: 120

    /**
     * Muted conversations add nothing; for example, 3 unread in a muted row and 2 in an unmuted
     * one give 2.
     */
    val totalUnread: Int
        get() = listState.sumOf { if (it.muted) 0 else it.unread }

    /** 当前打开的会话；其中收到的新消息直接标已读。 */
    var activeConvId by mutableStateOf(0L)

    // 离线发送队列：WS 发送失败时进这里，由 resendAll 重发。
    private val outbox = mutableListOf<Message>()
    /**
     * The outbox list itself is not observable, so each change to it must also reassign this
     * count.
     */
    var outboxCount by mutableStateOf(0)
        private set

    /**
     * Set to true by the "typing" push, set to false when a message arrives in the open
     * conversation, and removed by setActive.
     */
    val typing = mutableStateMapOf<Long, Boolean>()
    // typing 的自动过期在 onPush "typing" 启动的协程中处理；新的推送取消同一会话上一个计时
    private val typingTimers = mutableMapOf<Long, Job>()

    /** 切换到指定账号并清空内存数据。 */
    fun init(accountId: Long) {
        this.accountId = accountId
        listState = emptyList()
        messagesState.clear()
        nextCursorState.clear()
        outbox.clear()
        outboxCount = 0
        // sync runs only while logged in, and the empty error callback discards its failure.
        if (Api.loggedIn) Api.run({ sync() }) {}
    }

    /**
     * Does nothing unless the id matches the current account, and unlike init it leaves cursors
     * and the outbox alone.
     */
    fun clear(accountId: Long) {
        if (this.accountId == accountId) {
            listState = emptyList()
            messagesState.clear()
        }
    }

    // ---------- 加载 ----------

    fun sync() {
        // Replaces the whole list with the server's copy, then marks the open conversation read up
        // to its seq if it still shows unread messages.
        listState = ApiService.conversations()
        if (activeConvId != 0L) {
            val c = listState.firstOrNull { it.id == activeConvId }
            if (c != null && c.unread > 0) markRead(c.id, c.seq)
        }
    }

    fun loadHistory(convId: Long, done: (String?) -> Unit = {}) {
        Api.run({ d -> loadHistory(convId, done, d) }) { done(it) }
    }

    fun loadMore(convId: Long, done: (String?) -> Unit = {}) {
        Api.run({ d -> loadMore(convId, done, d) }) { done(it) }
    }

    fun resyncAll() {
        Api.run({ d -> resyncAllJob(d) }) {}
    }

    /**
     * Keeps the first copy of each non-blank msgId, and keeps every message whose msgId is blank
     * (unconfirmed local ones). The sort is stable, so messages with equal seq keep their list
     * order.
     */
    internal fun putMessages(convId: Long, next: List<Message>) {
        val seen = HashSet<String>()
        messagesState[convId] = next
            .filter { it.msgId.isBlank() || seen.add(it.msgId) }
            .sortedBy { it.seq }
    }

    /**
     * Existing messages are keyed first and incoming ones second, so an incoming copy with the
     * same msgId replaces the cached one but keeps its slot in insertion order. Messages without a
     * msgId are collected separately, then concatenated and sorted by seq before trimming to
     * MSG_CACHE_MAX.
     */
    internal fun merge(incoming: List<Message>, existing: List<Message>): List<Message> {
        val out = LinkedHashMap<String, Message>()
        // 同一 msgId 再次出现时沿用已有的非空 time
        fun addId(n: Message) {
            val key = n.msgId.ifBlank { "id:${n.id}" }
            val old = out[key]
            // For example, a cached time "10:02" with an incoming blank time keeps "10:02"; a
            // blank cached time takes the incoming value.
            out[key] = if (old == null) n else n.copy(time = old.time.ifBlank { n.time })
        }
        var noId = mutableListOf<Message>()
        for (m in existing) {
            if (m.msgId.isNotBlank()) addId(m) else noId.add(m)
        }
        for (m in incoming) {
            if (m.msgId.isNotBlank()) {
                addId(m)
            } else if (noId.none { it.clientMsgId.isNotBlank() && it.clientMsgId == m.clientMsgId }) {
                noId.add(m)
            }
        }
        // A pending local entry is dropped once any incoming message carries the same non-blank
        // clientMsgId, so the server's copy takes its place.
        noId = noId.filterNot { n -> incoming.any { it.clientMsgId.isNotBlank() && it.clientMsgId == n.clientMsgId } }.toMutableList()
        return (noId + out.values)
            .sortedBy { it.seq }
            .takeLast(MSG_CACHE_MAX)
    }

    private fun resyncOne(convId: Long) {
        Api.run({ d -> resyncOneJob(convId, d) }) {}
    }

    /**
     * seq only moves forward; a row at seq 40 whose last cached message has seq 35 stays at 40.
     */
    internal fun applyLastToConversation(convId: Long) {
        val last = messages(convId).lastOrNull() ?: return
        updateConv(convId) {
            it.copy(
                lastMessage = preview(last),
                lastTime = last.time,
                seq = if (last.seq > it.seq) last.seq else it.seq,
            )
        }
    }

    /**
     * The order of cases matters: a recalled message shows the recall text before anything else,
     * and a sending message shows its raw text for every type. A type-1 message with blank text
     * falls through to the final branch and previews as blank.
     */
    fun preview(m: Message): String = when {
        m.recalled -> "[消息已撤回]"
        m.sending -> m.text
        m.text.isNotBlank() && m.type == 1 -> m.text
        m.type == 2 -> "[图片]"
        m.type == 3 -> "[语音] ${m.duration}\""
        m.type == 4 -> "[视频]"
        m.type == 5 -> "[表情]"
        m.type == 6 -> "[位置]" + if (m.locationName.isBlank()) "" else " ${m.locationName}"
        m.type == 7 -> "[快讯]"
        m.type == 8 -> "[文件]"
        m.type == 90 -> m.text
        else -> m.text
    }

    /**
     * Called with 0 when no conversation is open. An unknown id is fetched through setActiveJob
     * instead of being marked read. resyncOne still runs for that unknown id when the socket is
     * down.
     */
    fun setActive(convId: Long) {
        activeConvId = convId
        typing.remove(convId)  // 进会话即清除「正在输入」
        if (convId == 0L) return
        val c = get(convId)
        if (c == null) Api.run({ d -> setActiveJob(convId, d) }) {}
        else if (c.unread > 0) markRead(convId, c.seq)
        // WS 未连接时补拉离线期间错过的消息
        if (!WsClient.connected) resyncOne(convId)
    }

    /**
     * Sorts by lastTime only, without pinned first; the next updateConv restores the pinned-first
     * order.
     */
    internal fun openById(convId: Long) {
        ApiService.conversationDetail(convId)?.let { c ->
            listState = (listState.filterNot { it.id == convId } + c).sortedByDescending { it.lastTime }
        }
    }

    fun openWith(friendId: Long, done: (Conversation?, String?) -> Unit) {
        Api.run({ d -> openWith(friendId, done, d) }) { done(null, it) }
    }

    fun openSupport(done: (Conversation?, String?) -> Unit) {
        Api.run({ d -> openSupport(done, d) }) { done(null, it) }
    }

    fun createGroup(name: String, memberIds: List<Long>, done: (GroupInfo?, String?) -> Unit) {
        Api.run({ d -> createGroup(name, memberIds, done, d) }) { done(null, it) }
    }

    // ---------- 发送 ----------

    fun sendText(convId: Long, text: String) {
        // Whitespace-only input sends nothing and adds no local message.
        val t = text.trim()
        if (t.isEmpty()) return
        send(convId, buildJsonObject { put("type", 1); put("content", t) })
    }

    /**
     * Unlike the other senders, this adds no optimistic local message here.
     */
    fun sendImage(convId: Long, bytes: ByteArray, fileName: String, mime: String) {
        Api.run({ d -> sendImageJob(bytes, fileName, mime, convId, d) }) {}
    }

    fun sendLocation(convId: Long, lat: Double, lng: Double, name: String) {
        send(convId, buildJsonObject {
            put("type", 6); put("latitude", lat); put("longitude", lng); put("locationName", name)
            // The content carries the name as well, while preview builds its text from
            // locationName.
            put("content", "[位置] $name")
        })
    }

    fun sendPost(convId: Long, postId: Long, title: String) {
        send(convId, buildJsonObject { put("type", 7); put("postId", postId); put("content", title) })
    }

    /**
     * mediaUrl is sent only when non-null, and duration only when positive.
     */
    fun sendRaw(convId: Long, type: Int, content: String, mediaUrl: String? = null, duration: Int = 0) {
        send(convId, buildJsonObject {
            put("type", type); put("content", content)
            mediaUrl?.let { put("mediaUrl", it) }
            if (duration > 0) put("duration", duration)
        })
    }

    internal fun send(convId: Long, body: JsonObject) {
        // "c-" plus the first 20 hex digits of a random UUID, 22 characters in all; acks, echoes
        // and fail pushes use it to find this local message.
        val clientMsgId = "c-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20)
        // A negative id built from nanoTime marks the message as a local placeholder, which
        // confirmSent relies on (id < 0). Absent body fields fall back to the defaults given here.
        val local = Message(
            id = -System.nanoTime(), clientMsgId = clientMsgId, conversationId = convId,
            senderId = AccountStore.currentId, fromMe = true,
            type = body.int("type") ?: 1,
            text = body.str("content") ?: "",
            mediaUrl = body.str("mediaUrl") ?: "",
            duration = body.int("duration") ?: 0,
            latitude = body.double("latitude"), longitude = body.double("longitude"),
            locationName = body.str("locationName") ?: "",
            postId = body.long("postId"), time = "现在", status = 0
        )
        // Appended directly rather than through putMessages, so the list is not re-sorted.
        messagesState[convId] = (messagesState[convId] ?: emptyList()) + local
        updateConv(convId) { it.copy(lastMessage = preview(local), lastTime = "现在") }
        val payload = buildJsonObject {
            put("conversationId", convId)
            put("clientMsgId", clientMsgId)
            // Body keys are written after conversationId and clientMsgId, so a body key with one
            // of those names would replace them.
            for ((k, v) in body) put(k, v)
        }
        // On failure the local message stays visible with status 0 while it waits in the outbox.
        if (!WsClient.send("message.send", payload)) {
            // WS 发送失败：进离线队列，等待 resendAll 重发
            outbox.add(local)
            outboxCount = outbox.size
        }
    }

    /** 重发离线队列里的消息；遇到发送失败即停止，剩余消息留在队列中。 */
    fun resendAll() {
        // The queue is snapshotted and emptied first, and only unsent messages go back in. For
        // example, with 5 queued and the third send failing, the third to fifth are re-queued and
        // the count becomes 3. Messages that were sent leave the queue before any ack arrives.
        val pending = outbox.toList()
        outbox.clear()
        outboxCount = 0
        for ((i, m) in pending.withIndex()) {
            val payload = buildJsonObject {
                put("conversationId", m.conversationId)
                put("clientMsgId", m.clientMsgId)
                put("type", m.type); put("content", m.text)
                if (m.mediaUrl.isNotBlank()) put("mediaUrl", m.mediaUrl)
                if (m.duration > 0) put("duration", m.duration)
                m.postId?.let { put("postId", it) }
                m.latitude?.let { put("latitude", it) }; m.longitude?.let { put("longitude", it) }
            }
            if (!WsClient.send("message.send", payload)) { outbox.addAll(pending.drop(i)); outboxCount = outbox.size; break }  // 发送失败：它和其后的消息再入队
        }
    }

    /**
     * A failed message not already queued is reset to status 0, both in the list and in the queued
     * copy. resendAll then runs in every case, so any other queued messages are flushed too.
     */
    fun retry(m: Message) {
        // 被拒的消息不在离线队列里：回到发送中并入队，再走离线队列（手动重试也走离线队列）
        if (m.failed && outbox.none { it.clientMsgId == m.clientMsgId }) {
            messagesState[m.conversationId] = messages(m.conversationId).map { if (it.clientMsgId == m.clientMsgId) it.copy(status = 0) else it }
            outbox.add(m.copy(status = 0)); outboxCount = outbox.size
        }
        resendAll()
    }

    /**
     * A non-positive seq is ignored. Unread is cleared even if seq is below the row's seq. The
     * read receipt is sent whether or not the conversation is cached, and its send result is not
     * checked.
     */
    fun markRead(convId: Long, seq: Long) {
        if (seq <= 0) return
        updateConv(convId) { it.copy(unread = 0, lastReadSeq = max(it.lastReadSeq, seq)) }
        WsClient.send("message.read", buildJsonObject { put("conversationId", convId); put("seq", seq) })
    }

    /**
     * One timestamp is shared by all conversations, so typing in A at 0 s and in B at 1 s sends
     * nothing for B.
     */
    @Volatile
    private var lastTypingAt = 0L
    fun sendTyping(convId: Long) {
        val now = System.currentTimeMillis()
        if (now - lastTypingAt < 3_000) return
        lastTypingAt = now
        WsClient.send("typing", buildJsonObject { put("conversationId", convId) })
    }

    /**
     * Returns without calling done for a message that is still sending.
     */
    fun recall(m: Message, done: (String?) -> Unit) {
        if (m.sending) return  // 发送中的本地消息不能撤回
        Api.run({ d -> recall(m, done, d) }) { done(it) }
    }

    /**
     * createdAt is parsed as an ISO local date-time in the device's time zone; a blank or
     * unparsable value allows the recall. With a 120-second window, a message 90 s old passes and
     * one 150 s old does not.
     */
    fun canRecall(m: Message): Boolean {
        if (!m.fromMe || m.sending || m.recalled) return false
        val ts = m.createdAt
        if (ts.isBlank()) return true
        return runCatching {
            val ms = LocalDateTime.parse(ts).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            System.currentTimeMillis() - ms <= recallWindow(m.conversationId) * 1000L
        }.getOrDefault(true)
    }

    fun collect(m: Message, done: (String?) -> Unit) {
        Api.run({ d -> collect(m, done, d) }) { done(it) }
    }

    /**
     * Removes by local id only; there is no server call and the conversation preview is unchanged.
     */
    fun deleteLocal(m: Message) {
        messagesState[m.conversationId] = (messagesState[m.conversationId] ?: emptyList()).filterNot { it.id == m.id }
    }

    // UI 主动操作：失败时回滚乐观本地状态，并把错误交给 SettingsStore.lastError
    fun setPinned(convId: Long, on: Boolean) {
        updateConv(convId) { it.copy(pinned = on) }
        // On failure the flag is flipped back and the error message is stored for display.
        Api.run({ ApiService.settings(convId, pinned = on) }) { msg -> updateConv(convId) { it.copy(pinned = !on) }; SettingsStore.lastError = msg }
    }

    fun setMuted(convId: Long, on: Boolean) {
        updateConv(convId) { it.copy(muted = on) }
        Api.run({ d -> ApiService.settings(convId, muted = on); d { setMutedDone() } }) { msg -> updateConv(convId) { it.copy(muted = !on) }; SettingsStore.lastError = msg }
    }

    /**
     * No rollback: the path stays even if syncing it fails.
     */
    fun setBackground(convId: Long, path: String) {
        updateConv(convId) { it.copy(background = path) }
        // 本地立即生效；同步失败不提示
        Api.run({ d -> setBackgroundJob(convId, path, d) }) {}
    }

    fun clearMessages(convId: Long, done: (String?) -> Unit) {
        Api.run({ d -> clearMessages(convId, done, d) }) { done(it) }
    }

    /**
     * Delegates to clearMessages with the same arguments.
     */
    fun removeConversation(convId: Long, done: (String?) -> Unit) = clearMessages(convId, done)

    // ---------- WS 推送 ----------

    private fun onPush(e: PushEvent) {
        when (e.cmd) {
            "message.echo" -> {
                val convId = e.data.long("conversationId") ?: return
                val m = Maps.message(e.data.obj("message"), AccountStore.currentId) ?: return
                confirmSent(convId, m)
            }
            "message.new" -> {
                val convId = e.data.long("conversationId") ?: return
                val m = Maps.message(e.data.obj("message"), AccountStore.currentId) ?: return
                // The cached list comes first, so a repeated push of the same msgId keeps the
                // existing copy. Unread rises only for a conversation that is not open and not
                // muted.
                putMessages(convId, (messagesState[convId] ?: emptyList()) + m)
                val active = convId == activeConvId
                updateConv(convId) {
                    it.copy(
                        lastMessage = preview(m), lastTime = m.time,
                        unread = if (!active && !it.muted) it.unread + 1 else it.unread,
                        seq = max(it.seq, m.seq)
                    )
                }
                // When the conversation is not cached, the updateConv above changed nothing, so
                // the list is fetched again.
                if (active) {
                    markRead(convId, m.seq)
                    typing[convId] = false
                } else if (get(convId) == null) {
                    // 本地没有这个会话：重新拉取会话列表
                    Api.run({ d -> syncListJob(d) }) {}
                }
            }
            "message.ack" -> {
                val convId = e.data.long("conversationId") ?: return
                val clientMsgId = e.data.str("clientMsgId") ?: return
                val msgId = e.data.str("msgId").orEmpty()
                val seq = e.data.long("seq") ?: 0L
                val list = messagesState[convId] ?: return
                // Only a copy that is still sending matches; a copy already marked failed stays
                // failed.
                val idx = list.indexOfFirst { it.clientMsgId == clientMsgId && it.sending }
                if (idx >= 0) {
                    val next = list.toMutableList()
                    // 原位确认：写入服务端的 msgId / seq
                    next[idx] = next[idx].copy(msgId = msgId, seq = seq, time = "现在", status = 1)
                    putMessages(convId, next)
                    // 去掉同一 clientMsgId 仍未确认的副本
                    putMessages(convId, (messagesState[convId] ?: emptyList()).filterNot { it.msgId.isBlank() && it.clientMsgId == clientMsgId })
                    updateConv(convId) { it.copy(seq = max(it.seq, seq)) }
                }
                // Runs even when no local copy was found, so the queued message is not sent again.
                outbox.removeAll { it.clientMsgId == clientMsgId }  // 服务端已确认，从离线队列移除
                outboxCount = outbox.size
            }
            "message.read" -> { /* 已读回执不处理 */ }
            "message.fail" -> {
                // 发送失败：标记失败状态，没有文本时显示失败原因
                val clientMsgId = e.data.str("clientMsgId") ?: return
                val reason = e.data.str("message") ?: "发送失败"
                // The push carries no conversation id, so every cached conversation is searched
                // and only the first match is marked (status 3).
                for ((convId, list) in messagesState) {
                    val idx = list.indexOfFirst { it.clientMsgId == clientMsgId }
                    if (idx >= 0) {
                        putMessages(convId, list.toMutableList().also {
                            it[idx] = it[idx].copy(text = list[idx].text.ifBlank { reason }, status = 3)
                        })
                        break
                    }
                }
            }
            "friend.accepted" -> FriendStore.sync()
            "friend.request" -> {
                PushBus.lastFriendRequest = e.data.str("message") ?: "收到一条新的好友申请"
                FriendStore.syncRequests()
            }
            "user.pat" -> {
                val from = e.data.str("fromName") ?: "对方"
                val to = e.data.str("toName") ?: "你"
                val text = e.data.str("text") ?: "拍了拍"
                // With every field missing this reads "对方 拍了拍 你".
                PushBus.lastPat = "$from $text $to"
            }
            "typing" -> {
                val convId = e.data.long("conversationId") ?: return
                val userId = e.data.long("userId")
                // The user's own typing events are ignored.
                if (userId == AccountStore.currentId) return
                // Each push restarts the conversation's 4 s timer that clears the flag.
                typing[convId] = true
                // put returns the previous job for this conversation, so only that earlier timer
                // is cancelled and the new one keeps running.
                typingTimers.put(convId, Api.scope.launch { expireTyping(convId) })?.cancel()
            }
            "message.recall" -> {
                val convId = e.data.long("conversationId")
                val msgId = e.data.str("msgId")
                if (convId != null && msgId != null) markRecalled(convId, msgId)
            }
            "socket.reconnect" -> resyncAll()
            else -> { /* 其他推送忽略 */ }
        }
    }

    /**
     * Skips an echo whose msgId is already cached, for example after message.new delivered it.
     * Otherwise the negative-id placeholders with the same clientMsgId are replaced by the server
     * copy, and lastTime is left as it is.
     */
    private fun confirmSent(convId: Long, m: Message) {
        val list = messagesState[convId] ?: emptyList()
        if (list.any { it.msgId == m.msgId && it.msgId.isNotBlank() }) return
        // 用服务端回显替换本地乐观占位
        val next = list.filterNot { it.id < 0 && it.clientMsgId == m.clientMsgId && it.clientMsgId.isNotBlank() } + m.copy(time = "现在")
        putMessages(convId, next)
        updateConv(convId) { it.copy(lastMessage = preview(m), seq = max(it.seq, m.seq)) }
    }

    /**
     * Recalled messages lose their text, media and place name and get status 2. The preview check
     * uses the list from before the change, because the recalled copy would already preview as the
     * recall text.
     */
    internal fun markRecalled(convId: Long, msgId: String) {
        val list = messagesState[convId] ?: return
        putMessages(convId, list.map {
            if (it.msgId == msgId) it.copy(text = "", mediaUrl = "", locationName = "", status = 2, recalled = true) else it
        })
        updateConv(convId) {
            val recalled = list.firstOrNull { m -> m.msgId == msgId }
            if (recalled != null && it.lastMessage == preview(recalled)) it.copy(lastMessage = "[消息已撤回]")
            else it
        }
    }

    /**
     * An unknown id is a no-op. Each change re-sorts the list: pinned rows first, then lastTime
     * descending, compared as text.
     */
    private fun updateConv(convId: Long, block: (Conversation) -> Conversation) {
        val idx = listState.indexOfFirst { it.id == convId }
        if (idx < 0) return
        listState = listState.toMutableList().also { list -> list[idx] = block(list[idx]) }
            .sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.lastTime })
    }

    /**
     * Kotlin runs this once, on the object's first access, so the push listener is registered only
     * from then on.
     */
    init { PushBus.addListener(::onPush) }
}
