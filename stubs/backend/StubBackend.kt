// Stand-in for the app's server (NOT the real backend): an in-memory HTTP + WebSocket server built
// on MockWebServer, for tests and local runs of the Privazo app.
package com.privazo.stub

import java.net.InetAddress
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubBackend {
    private val logLines = Collections.synchronizedList(mutableListOf<String>())
    /** Every log line so far (also printed to stdout with a "[stub]" prefix). */
    val log: List<String> get() = synchronized(logLines) { logLines.toList() }

    private fun say(line: String) {
        logLines += line
        println("[stub] $line")
    }

    internal val hub = Hub(::say)
    private val router = Router().apply { authRoutes(hub); userRoutes(hub); socialRoutes(hub); chatRoutes(hub); contentRoutes(hub) }
    private var server: MockWebServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server?.port ?: error("not started")}"
    val wsUrl: String get() = "ws://127.0.0.1:${server?.port ?: error("not started")}/ws"

    init { synchronized(hub) { seed(hub) } }

    fun start(port: Int = 0): StubBackend {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                handle(request)
            } catch (e: Throwable) {
                say("ERROR ${request.method} ${request.path}: $e")
                envelope(500, 50000, "服务器内部错误", null)
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        synchronized(hub) { hub.baseUrl = baseUrl; hub.wsUrl = wsUrl }
        return this
    }

    fun shutdown() {
        synchronized(hub) { hub.conns.toList().forEach { it.ws.close(1001, "server shutdown") }; hub.conns.clear() }
        runCatching { server?.shutdown() }
    }

    /** Last SMS code generated for [phone] (any format the app sends, e.g. "+86 138..."). */
    fun smsCode(phone: String): String? = synchronized(hub) {
        runCatching { hub.normPhone(phone) }.getOrNull()?.let { hub.lastCodes[it] }
    }

    // ------------------------------------------------------------ HTTP

    private fun envelope(http: Int, code: Int, message: String, data: Any?): MockResponse =
        MockResponse().setResponseCode(http).setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(jo("code" to code, "message" to message, "data" to data).toString())

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return envelope(400, 40000, "请求错误", null)
        val segs = url.pathSegments.filter { it.isNotEmpty() }
        val path = "/" + segs.joinToString("/")
        if (path == "/ws") return upgrade(req, url)
        if (req.method == "GET" && segs.size == 2 && segs[0] == "media") return serveMedia(segs[1])
        if (path == "/system/ping") return MockResponse().setHeader("Content-Type", "text/plain").setBody("pong")
        val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
        val multipart = req.getHeader("Content-Type")?.startsWith("multipart/") == true
        val body: JsonObject = if (multipart) JsonObject(emptyMap()) else {
            val text = req.body.clone().readUtf8().trim()
            if (text.startsWith("{")) runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
                ?: return envelope(400, 40000, "请求体不是合法的 JSON", null)
            else JsonObject(emptyMap())
        }
        val match = router.match(req.method ?: "GET", segs)
            ?: return envelope(404, 40400, "接口不存在：${req.method} $path", null).also { say("${req.method} $path -> 404") }
        val (route, params) = match
        synchronized(hub) {
            val ctx = Ctx(hub, req, query, body, params)
            if (route.auth) {
                val token = req.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
                val s = hub.sessions[token]
                if (s == null || s.accessExp < now() || hub.users[s.userId]?.deactivated != false) {
                    say("${req.method} $path -> 40100")
                    return envelope(401, 40100, "登录已过期，请重新登录", null)
                }
                ctx.session = s
                ctx.me = hub.users[s.userId]!!
                hub.devices.firstOrNull { it.userId == s.userId && it.deviceId == s.deviceId }?.lastActive = now()
            }
            return try {
                val data = route.h(ctx)
                say("${req.method} $path -> 0")
                envelope(200, 0, "ok", data ?: JsonObject(emptyMap()))
            } catch (e: ApiError) {
                say("${req.method} $path -> ${e.code} ${e.message}")
                envelope(if (e.code == 40100) 401 else 200, e.code, e.message ?: "请求失败", null)
            }
        }
    }

    private fun serveMedia(name: String): MockResponse {
        val m = synchronized(hub) { hub.media[name.substringBefore('.')] }
            ?: return MockResponse().setResponseCode(404).setBody("not found")
        return MockResponse().setHeader("Content-Type", m.mime).setHeader("Cache-Control", "max-age=86400")
            .setBody(Buffer().write(m.bytes))
    }

    // ------------------------------------------------------------ WebSocket

    private fun upgrade(req: RecordedRequest, url: HttpUrl): MockResponse {
        val token = url.queryParameter("token")
        val s = synchronized(hub) {
            hub.sessions[token]?.takeIf { it.accessExp > now() && hub.users[it.userId]?.deactivated == false }
        }
        if (s == null) {
            say("WS handshake refused (bad token)")
            return envelope(401, 40100, "登录已过期，请重新登录", null)
        }
        if (!"websocket".equals(req.getHeader("Upgrade"), true) || req.getHeader("Sec-WebSocket-Key") == null)
            return envelope(400, 40000, "需要 WebSocket 握手", null)
        val deviceId = url.queryParameter("deviceId")?.ifBlank { null } ?: s.deviceId
        return MockResponse().withWebSocketUpgrade(SocketListener(s.userId, deviceId, s.access))
    }

    private inner class SocketListener(val userId: Long, val deviceId: String, val token: String) : WebSocketListener() {
        @Volatile var conn: Conn? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(hub) {
            val c = Conn(userId, deviceId, token, webSocket)
            conn = c
            hub.conns += c
            say("WS open: user $userId device $deviceId (${hub.conns.count { it.userId == userId }} socket(s))")
            if (hub.missed.remove(userId to deviceId)) { c.send("socket.reconnect", jo()); say("WS socket.reconnect to user $userId device $deviceId") }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(hub) {
            val c = conn ?: return@synchronized
            if (c !in hub.conns) return@synchronized
            onFrame(hub, c, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone("closed $code")
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone("failed ${t.javaClass.simpleName}")

        private fun gone(why: String) = synchronized(hub) {
            val c = conn ?: return@synchronized
            if (hub.conns.remove(c)) say("WS $why: user $userId device $deviceId")
        }
    }

    private fun onFrame(h: Hub, c: Conn, text: String) {
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return c.send("error", jo("message" to "无法解析的帧"))
        val cmd = o.s("cmd").orEmpty()
        val data = o["data"] as? JsonObject ?: JsonObject(emptyMap())
        when (cmd) {
            "ping" -> c.send("pong", jo("time" to now(), "seq" to o.l("seq")))
            "message.send" -> try {
                val m = h.send(c.userId, data, c)
                say("WS message.send by ${c.userId} -> conv ${m.convId} seq ${m.seq}")
            } catch (e: ApiError) {
                say("WS message.send by ${c.userId} refused: ${e.message}")
                c.send("message.fail", jo("clientMsgId" to data.s("clientMsgId"), "conversationId" to data.l("conversationId"),
                    "code" to e.code, "message" to e.message))
            }
            "message.read" -> {
                val conv = h.convs[data.l("conversationId")]
                if (conv != null && c.userId in h.members(conv)) h.markRead(conv, c.userId, data.l("seq") ?: conv.seq)
            }
            "typing" -> {
                val conv = h.convs[data.l("conversationId")] ?: return
                if (c.userId !in h.members(conv)) return
                h.members(conv).filter { it != c.userId }
                    .forEach { h.push(it, "typing", jo("conversationId" to conv.id, "userId" to c.userId)) }
            }
            else -> c.send("error", jo("message" to "未知指令：$cmd"))
        }
    }
}

// ---------------------------------------------------------------- routing

internal class Ctx(val hub: Hub, val req: RecordedRequest, val query: Map<String, String>, val body: JsonObject,
                   val params: List<String>) {
    var session: Session? = null
    lateinit var me: User

    fun pl(i: Int): Long = params[i].toLongOrNull() ?: fail("参数错误", 40000)
    fun q(k: String): String? = query[k]?.trim()?.ifEmpty { null }
    fun ql(k: String): Long? = q(k)?.toLongOrNull()

    fun dev() = DevInfo(body.s("deviceId")?.ifBlank { null } ?: req.getHeader("X-Device-Id") ?: "unknown",
        body.s("deviceName")?.ifBlank { null } ?: "未知设备",
        body.s("appVersion")?.ifBlank { null } ?: req.getHeader("X-App-Version") ?: "")

    /** Reads the multipart form field "file": (bytes, fileName, mime). */
    fun upload(): Triple<ByteArray, String, String> {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail("请上传文件")
        MultipartReader(req.body.clone(), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val disp = part.headers["Content-Disposition"].orEmpty()
                if (!disp.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1).orEmpty()
                val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                return Triple(part.body.readByteArray(), name, mime)
            }
        }
        fail("请上传文件")
    }
}

internal class Route(val method: String, val segs: List<String>, val auth: Boolean, val h: Ctx.() -> Any?)

internal class Router {
    private val routes = mutableListOf<Route>()
    private fun add(m: String, p: String, auth: Boolean, h: Ctx.() -> Any?) {
        routes += Route(m, p.split('/').filter { it.isNotEmpty() }, auth, h)
    }
    fun get(p: String, auth: Boolean = true, h: Ctx.() -> Any?) = add("GET", p, auth, h)
    fun post(p: String, auth: Boolean = true, h: Ctx.() -> Any?) = add("POST", p, auth, h)
    fun put(p: String, auth: Boolean = true, h: Ctx.() -> Any?) = add("PUT", p, auth, h)
    fun delete(p: String, auth: Boolean = true, h: Ctx.() -> Any?) = add("DELETE", p, auth, h)

    /** The matching route with the fewest "{param}" segments wins, so fixed paths beat patterns. */
    fun match(method: String, segs: List<String>): Pair<Route, List<String>>? = routes
        .filter { r -> r.method == method && r.segs.size == segs.size &&
            r.segs.indices.all { r.segs[it].startsWith("{") || r.segs[it] == segs[it] } }
        .minByOrNull { r -> r.segs.count { it.startsWith("{") } }
        ?.let { r -> r to r.segs.indices.filter { r.segs[it].startsWith("{") }.map { segs[it] } }
}

// ---------------------------------------------------------------- start command

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8090
    val b = StubBackend().start(port)
    println("stub backend on ${b.baseUrl}")
    println("[stub] WebSocket: ${b.wsUrl}")
    println("[stub] demo accounts:")
    DEMO_ACCOUNTS.forEach { println("[stub]   $it") }
    Runtime.getRuntime().addShutdownHook(Thread { b.shutdown() })
    Thread.currentThread().join()
}
