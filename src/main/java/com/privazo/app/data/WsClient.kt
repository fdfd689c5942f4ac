/*
 * Keeps one authenticated WebSocket open to ApiConfig.wsUrl, passing the token and deviceId in the
 * query string, and hands each parsed inbound text message to PushBus. A single loop coroutine
 * opens a socket and waits on a CompletableDeferred until that connection ends. The socket's
 * listener completes the deferred when the connection fails, closes or times out, and the loop
 * then waits with backoff before trying again. The listener callbacks, the heartbeat, connect,
 * disconnect, setBackground and wake all share the volatile fields ws, running, attempt and
 * lastPong and the outbox channel.
 */
package com.privazo.app.data

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket 总调度器。
 * - 由 [connect] 启动单一长连接协程；[disconnect] 彻底断开。
 * - 指数退避重连（1s→30s 封顶 + 随机抖动）；前后台感知：进后台断开并停止重连、回前台立即重连。
 * - 应用层心跳 ping；70s 无任何入站帧即主动断开重连。
 * - token 变化时立即重连：以连上时刻的 token 为准，与当前不同则重建连接。
 * - 事件解析后 emit 到 [PushBus]，不直接执行业务。
 */
object WsClient {

    /**
     * SupervisorJob keeps a failing child, such as the heartbeat or the watchdog, from cancelling
     * the connection loop running in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 单一连接协程：挂掉就重连，直到 disconnect()。 */
    private var loop: Job? = null
    private var heartbeat: Job? = null

    /**
     * Listener callbacks compare against this reference, so a late callback from a replaced socket
     * cannot clear the newer one.
     */
    @Volatile private var ws: WebSocket? = null
    /**
     * Gates the runLoop while-condition and wake(); connect, disconnect and setBackground all
     * clear it.
     */
    @Volatile private var running = false

    /** 当前连接建立时使用的 token。 */
    @Volatile private var connToken: String? = null

    // ============================ OkHttp ============================
    // 强制 HTTP/1.1，握手走标准 HTTP Upgrade。
    // 读超时置 0：由应用层 ping 判活，避免 OkHttp 在静默连接上提前掐断。
    // pingInterval 保留作协议级保底保活。重连由自建指数退避负责。
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // ============================ 状态 ============================
    val connected: Boolean get() = NetState.ws == NetState.Ws.CONNECTED

    /**
     * Reset to 0 by onOpen and by wake(), so the next backoff wait starts again at about 1s.
     */
    @Volatile private var attempt = 0       // 重连次数 → 退避
    /**
     * Refreshed only by onOpen and by inbound text messages; OkHttp's protocol-level pongs do not
     * reach the listener and never update it.
     */
    @Volatile private var lastPong = 0L     // 最近一次收到任意帧的时间 → 心跳判死
    @Volatile private var lastMsgAt = 0L
    @Volatile private var inBackground = false

    /**
     * getAndIncrement hands out 1, 2, 3… across all structured sends, including ones that end up
     * queued.
     */
    private val seq = AtomicLong(1)          // 单调递增 seq
    /**
     * UNLIMITED capacity means trySend is not refused for lack of space; onOpen flushes the queue
     * and disconnect empties it.
     */
    private val outbox = Channel<String>(Channel.UNLIMITED) // 断线时入队，重连后 flush
    private val lastWake = AtomicLong(0L)

    // ============================ 生命周期 ============================
    /** 幂等：已运行则跳过。 */
    @Synchronized
    fun connect() {
        // token 已变但连接仍开 → 关掉旧连接，随后用新 token 重连。
        if (running && Api.token != null && Api.token != connToken) {
            // Clearing running here lets the `if (running) return` check below pass, so a new loop
            // starts with the new token.
            running = false
            loop?.cancel(); loop = null
            ws?.cancel(); ws = null
            NetState.ws = NetState.Ws.CLOSED
        }
        if (Api.token.isNullOrBlank()) return
        if (running) return
        running = true
        loop = scope.launch { runLoop() }
    }

    /** 彻底断开，清空 outbox。 */
    @Synchronized
    fun disconnect() {
        running = false
        loop?.cancel(); loop = null
        heartbeat?.cancel(); heartbeat = null
        ws?.close(1000, "bye"); ws = null
        // Queued payloads are discarded rather than kept for a later session.
        while (outbox.tryReceive().isSuccess) { /* drain */ }
        NetState.ws = NetState.Ws.CLOSED
    }

    /** 进后台：断开连接并停止重连；回前台且已登录：立即重连。 */
    fun setBackground(bg: Boolean) {
        // Repeated reports of the same state are ignored, so only a real transition tears down or
        // reconnects.
        if (inBackground == bg) return
        inBackground = bg
        if (bg) {
            // 进后台：彻底断开当前 WS + 取消协程，避免空耗电池。
            heartbeat?.cancel(); heartbeat = null
            ws?.cancel(); ws = null
            loop?.cancel(); loop = null
            running = false
            NetState.ws = NetState.Ws.CLOSED
        } else if (Api.loggedIn && !running) {
            // 回前台 + 登录态：立即重连
            connect()
        }
    }

    /** 回前台/网络恢复：立即重连（重置退避）。 */
    fun wake() {
        if (!running) return
        val now = System.currentTimeMillis()
        // getAndSet stores the time even for throttled calls: calls at 0s, 10s and 35s leave only
        // the first acting, because 35s−10s is under 30s.
        if (now - lastWake.getAndSet(now) < 30_000) return  // 节流防抖
        if (NetState.ws != NetState.Ws.CONNECTED) {
            attempt = 0
            // Cancelling makes the listener complete its deferred, and with attempt reset the
            // loop's next wait is 1s plus jitter.
            ws?.cancel()  // 断开当前半开连接，让 runLoop 立即进入下一轮重连
        }
    }

    // ============================ 发送 ============================
    /** 字符串直发；离线时不入队。 */
    fun send(payload: String): Boolean {
        // Returns false and drops the payload when there is no open socket or OkHttp refuses it.
        return enqueue(payload, queueOffline = false)
    }

    /** 类型化发送（结构化）：cmd + data，可选注入自增 seq；离线时入队等重连后发送。 */
    fun send(cmd: String, data: JsonObject?, seqNo: Boolean = true): Boolean {
        val payload = buildJsonObject {
            put("cmd", cmd)
            if (seqNo) put("seq", seq.getAndIncrement())
            if (data != null) put("data", data)
        }.toString()
        return enqueue(payload, queueOffline = true)
    }

    /**
     * 统一发送入口：已连接则直发。
     * queueOffline：离线时是否入队延迟重发。
     */
    private fun enqueue(payload: String, queueOffline: Boolean): Boolean {
        val cur = ws
        // WebSocket.send returns false once the socket is closing or its outgoing buffer is full;
        // that case falls to the offline branch.
        return if (cur != null && connected && cur.send(payload)) {
            true
        } else {
            // The result is still false even when the payload was queued for the next onOpen.
            if (queueOffline) outbox.trySend(payload)  // 不丢弃，等重连
            false
        }
    }

    // ============================ 重连循环 ============================
    /** 单一连接协程：握手 → 等待断开；断线指数退避重连（上限 30s + 抖动）。 */
    private suspend fun runLoop() {
        while (running && scope.isActive) {
            if (inBackground) {
                // 进后台就停，别空耗重连（省电）
                Log.i("WsClient", "进程在后台，暂停重连")
                break
            }
            // ensureTokenForWs refreshes a token that a 401 handshake dropped.
            val token = if (Api.ensureTokenForWs()) Api.token else null
            if (token.isNullOrBlank()) {
                delay(2000); continue
            }
            NetState.ws = if (attempt == 0) NetState.Ws.CONNECTING else NetState.Ws.RECONNECTING
            val url = buildString {
                append(ApiConfig.wsUrl)
                val sep = if (ApiConfig.wsUrl.contains("?")) "&" else "?"
                append(sep).append("token=").append(URLEncoder.encode(token, "UTF-8"))
                append("&deviceId=").append(URLEncoder.encode(Api.deviceId, "UTF-8"))
            }
            // 单次连接：失败或断开就 complete → 外层循环落到退避重连。
            val done = CompletableDeferred<Unit>()
            val newWs = try {
                http.newWebSocket(Request.Builder().url(url).build(), listenerFor(token, done))
            } catch (e: Exception) {
                // 构造等同步异常，不应杀掉循环，当一次失败处理
                Log.w("WsClient", "newWebSocket 异常：$e")
                delay(2000); continue
            }
            // Set before the handshake finishes so that wake, disconnect and setBackground can
            // cancel a pending connection.
            ws = newWs
            // 握手看门狗：15 秒内没连上就强制失败，避免僵死连接永远占位
            watchdog?.cancel()
            watchdog = scope.launch {
                delay(15_000)
                // CompletableDeferred.complete only takes effect once, so a later onFailure for
                // the same socket is harmless.
                if (NetState.ws != NetState.Ws.CONNECTED && !inBackground) {
                    Log.w("WsClient", "连接超时，强制断开重连")
                    newWs.cancel()
                    done.complete(Unit)
                }
            }
            done.await()                 // 等这次连接结束（onFailure / onClosed），才决定下一步
            watchdog?.cancel(); watchdog = null
            if (!running || inBackground) break
            val jitter = (0L..400L).random()
            // The shift is capped at 5, so the waits are 1s, 2s, 4s, 8s, 16s, then min(32s, 30s) =
            // 30s, each plus 0–400 ms jitter.
            val wait = minOf(1000L shl minOf(attempt, 5), 30_000L) + jitter
            attempt++
            NetState.ws = NetState.Ws.RECONNECTING
            delay(wait)
        }
        NetState.ws = NetState.Ws.CLOSED
    }
    private var watchdog: Job? = null

    private fun listenerFor(token: String, done: CompletableDeferred<Unit>) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Sets the socket again, which also covers the case where the loop's assignment has
            // not yet been seen.
            ws = webSocket
            connToken = token
            // A successful open restarts the backoff, so the next drop waits about 1s.
            attempt = 0
            lastPong = System.currentTimeMillis()
            NetState.ws = NetState.Ws.CONNECTED
            // Starting the heartbeat before the flush means its 30s timer starts at open time.
            startHeartbeat(webSocket)
            // flush 断线期间缓冲的消息
            while (true) {
                // tryReceive never suspends inside the OkHttp callback; the loop stops when the
                // queue is empty.
                val msg = outbox.tryReceive().getOrNull() ?: break
                webSocket.send(msg)     // OkHttp 内部排队，按序投递
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // 任何入站帧都刷新"最近活跃"时间，用于心跳判死
            lastPong = System.currentTimeMillis().also { lastMsgAt = it }
            // Frames that PushBus.parse cannot turn into an event are dropped after still
            // refreshing lastPong.
            PushBus.parse(text)?.let { PushBus.emit(it) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val code = response?.code
            Log.w("WsClient", "握手/连接失败：$t HTTP=$code")
            // Dropping the rejected token lets ensureTokenForWs fetch a fresh one on the next loop
            // pass.
            if (code == 401) Api.invalidateTokenForWs()
            // 只清理"当前"连接引用：旧连接的迟到 Failure 不能影响已接管的新连接
            if (ws === webSocket) { ws = null; NetState.ws = NetState.Ws.RECONNECTING }
            done.complete(Unit)  // 本次连接已失败/断开 → 让外层循环继续退避重连
        }

        // 服务端先关：回一个关闭帧，随后 onClosed 进入重连
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i("WsClient", "连接关闭 code=$code")
            if (ws === webSocket) { ws = null; NetState.ws = NetState.Ws.RECONNECTING }
            done.complete(Unit)  // 连接关闭 → 进入退避重连
        }
    }

    /** 应用层心跳：每 30s 发 ping；超过 70s 无任何入站即主动断开重连。 */
    private fun startHeartbeat(socket: WebSocket) {
        // Cancelling the previous job keeps only one ping loop running, tied to the newest socket.
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (isActive) {
                delay(30_000)
                val now = System.currentTimeMillis()
                // With a last frame at 0s, the checks at 30s and 60s pass and the check at 90s
                // fails, so a dead link is detected 70–100s after its last frame.
                if (now - lastPong > 70_000) {
                    Log.i("WsClient", "心跳超时，主动断开重连")
                    socket.cancel()     // 触发 onFailure → 外层退避重连
                    return@launch
                }
                // Sent directly rather than through enqueue, so a ping is never queued offline and
                // its send result is ignored.
                socket.send("""{"cmd":"ping"}""")  // ping 直发，不入队
            }
        }
    }

}
