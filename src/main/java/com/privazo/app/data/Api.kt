/*
 * Wraps every call to the backend in one OkHttp client: it builds the URL and headers, sends the
 * request synchronously, unwraps the {code,message,data} envelope and turns failures into
 * ApiException or NetworkException. Session tokens, user id and phone live in encrypted
 * preferences, falling back to Store.prefs when encryption can't be set up, and each session
 * getter reads storage afresh. A 40100 code, or a 401 with an empty body, triggers doRefresh, and
 * the request is then replayed once; if refresh fails, the session is cleared and onSessionExpired
 * fires. init must run before deviceId or the secure store is first read, because both are lazy
 * and keep whatever they first compute. The request methods block, so callers run them off the
 * main thread, for example inside run.
 */
package com.privazo.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.privazo.app.BuildConfig
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 后端客户端（OkHttp）。
 * 信封：{code,message,data}（code==0 成功）。
 * 未鉴权（40100 / 空 body 的 401）时单次 refresh 后重放一次（避免重放循环）。
 */
object Api {

    /**
     * Holds only the application context, so the object never keeps an Activity alive. It is
     * volatile so a value set by init is seen by IO threads.
     */
    @Volatile
    private var ctx: Context? = null

    /**
     * Unknown response fields are ignored, and absent fields decode as null. Lenient mode also
     * tolerates loosely formatted JSON from the server.
     */
    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /** 优先 ANDROID_ID；取不到时用随机 UUID 的前 12 位。 */
    val deviceId: String by lazy {
        // A missing context or a failing lookup ends up here as null, which leads to the random
        // fallback id.
        val androidId = try {
            Settings.Secure.getString(ctx?.contentResolver, "android_id")
        } catch (e: Exception) {
            null
        }
        if (androidId.isNullOrBlank()) "dev-" + UUID.randomUUID().toString().take(12) else "a-$androidId"
    }

    val deviceName: String by lazy { "${Build.MANUFACTURER} ${Build.MODEL}".trim() }

    /**
     * A single shared client, so all calls reuse its connection pool. Reads and writes allow twice
     * the connect timeout.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        ctx = context.applicationContext
    }

    // ---------- 加密存储：不可用时回退普通 prefs ----------
    private val securePrefs: SharedPreferences? by lazy {
        // If init has not run yet, this lazy value stays null for the rest of the process, and all
        // reads and writes go to Store.prefs.
        val c = ctx ?: return@lazy null
        try {
            val key = MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                c,
                "privazo_secure",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            Log.w("Api", "EncryptedSharedPreferences 不可用，回退普通存储", e)
            null
        }
    }

    /**
     * Reads the encrypted store first and falls back to plain prefs. This finds values written
     * while encryption was unavailable.
     */
    private fun secureGet(key: String): String? = try {
        securePrefs?.getString(key, null) ?: Store.prefs.getString(key, null)
    } catch (e: Exception) {
        Store.prefs.getString(key, null)
    }

    fun putSecure(key: String, value: String?) = securePut(key, value)

    fun getSecure(key: String): String? = secureGet(key)

    /** 写入加密存储，不可用时才写普通 prefs（写入加密存储时删去普通 prefs 里的旧值）；value 为 null 时删除。 */
    private fun securePut(key: String, value: String?) {
        // True only when the encrypted store exists and its edit was applied. The let block yields
        // Unit, so it is non-null exactly in that case.
        val secured = try {
            securePrefs?.edit()?.let { editor ->
                if (value == null) editor.remove(key) else editor.putString(key, value)
                editor.apply()
            } != null
        } catch (_: Exception) {
            false
        }
        val editor = Store.prefs.edit()
        // The plain copy is kept only when the encrypted write did not happen. Otherwise it is
        // removed, so a stale fallback value can't shadow the new one.
        if (value == null || secured) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }

    /**
     * The code is the server's envelope code, or 40100 for a session that can't be restored.
     */
    open class ApiException(val code: Int, message: String) : Exception(message)
    class NetworkException(message: String) : Exception(message)

    var token: String?
        get() = secureGet("auth.token")
        private set(value) {
            securePut("auth.token", value)
        }

    private var refreshToken: String?
        get() = secureGet("auth.refresh")
        set(value) {
            securePut("auth.refresh", value)
        }

    /**
     * Reads as 0 when the id is absent or not a number.
     */
    var userId: Long
        get() = secureGet("auth.uid")?.toLongOrNull() ?: 0L
        private set(value) {
            securePut("auth.uid", value.toString())
        }

    var loginPhone: String
        get() = secureGet("auth.phone").orEmpty()
        private set(value) {
            securePut("auth.phone", value)
        }

    val loggedIn: Boolean get() = token.isNullOrBlank().not()

    /**
     * Without a refresh token, the access token is stored in its place, so doRefresh still has
     * something to send.
     */
    fun saveSession(access: String, refresh: String?, uid: Long, phone: String = "") {
        token = access
        refreshToken = refresh ?: access
        userId = uid
        if (phone.isNotBlank()) {
            loginPhone = phone
            if (rememberPhone) rememberLoggedInPhone(phone) // 登录即记住手机号（默认开启）
        }
    }

    /**
     * Each assignment below removes the key from both stores. loginPhone is left untouched as
     * well.
     */
    fun clearSession() {
        token = null
        refreshToken = null
        userId = 0
        // 不清 lastPhone：登出后仍保留手机号
    }

    // ── 记住手机号 ──
    var lastPhone: String
        get() = Store.prefs.getString("auth.lastPhone", "") ?: ""
        private set(v) { Store.prefs.edit().putString("auth.lastPhone", v).apply() }

    var rememberPhone: Boolean
        get() = Store.prefs.getBoolean("auth.rememberPhone", true)
        set(v) { Store.prefs.edit().putBoolean("auth.rememberPhone", v).apply() }

    fun rememberLoggedInPhone(phone: String) {
        if (phone.isNotBlank()) lastPhone = phone
    }

    /**
     * 有 accessToken 直接视为已登录；没有则用 refreshToken 静默换发一次；
     * 都失败才清除会话。
     */
    fun restoreSession(): Boolean {
        // Only checks that an access token is present, not that it is still valid. A missing token
        // costs a blocking refresh call.
        if (token.isNullOrBlank().not()) return true
        if (ensureTokenForWs()) return true
        clearSession()
        return false
    }

    // ---------- WS 鉴权 ----------
    /** 丢弃本地 access token，下次 ensureTokenForWs 会走 refresh。 */
    internal fun invalidateTokenForWs() { token = null }
    /** 保证手里有 access token（无则用 refreshToken 静默换发）；返回是否可用。 */
    internal fun ensureTokenForWs(): Boolean {
        if (token.isNullOrBlank().not()) return true
        return doRefresh()
    }

    // ---------- higher-level JSON helpers ----------
    fun get(path: String, query: Map<String, Any?>? = null, auth: Boolean = true): JsonElement? =
        request("GET", path, null, query, auth)

    /** bearer: send that token instead of the session's, with no refresh or expiry on 40100. */
    fun post(path: String, body: JsonObject? = null, bearer: String? = null): JsonElement? =
        request("POST", path, body, auth = bearer == null, bearer = bearer)
    fun put(path: String, body: JsonObject? = null): JsonElement? = request("PUT", path, body)
    fun delete(path: String, body: JsonObject? = null): JsonElement? = request("DELETE", path, body)

    // ---------- core request with refresh-retry ----------
    private fun request(
        method: String,
        path: String,
        body: JsonObject?,
        query: Map<String, Any?>? = null,
        auth: Boolean = true,
        retry: Boolean = true,
        bearer: String? = null,
    ): JsonElement? {
        // Example: path "/me" with query {page=2, q=null, k="a b"} gives baseUrl +
        // "/me?page=2&k=a+b". Null values are dropped and only the values are URL-encoded, not the
        // keys.
        var url = ApiConfig.baseUrl + "/" + path.trimStart('/')
        val qs = query?.filterValues { it != null }?.entries
            ?.joinToString("&") { "${it.key}=${URLEncoder.encode("${it.value}", "UTF-8")}" }
        if (!qs.isNullOrBlank()) url += "?$qs"

        val req = Request.Builder().url(url)
        if (auth && !token.isNullOrBlank()) req.addHeader("Authorization", "Bearer $token")
        // post passes auth=false whenever it gives a bearer, so only this header is sent and a
        // 40100 neither refreshes nor expires the session.
        bearer?.let { req.addHeader("Authorization", "Bearer $it") }
        req.addHeader("X-Device-Id", deviceId)
        req.addHeader("X-App-Version", BuildConfig.VERSION_NAME)

        val payload = body?.toString()?.toRequestBody(JSON_TYPE)
        // OkHttp rejects POST and PUT without a body, so they get an empty one; GET must not carry
        // a body.
        val reqBody = when {
            method == "GET" -> null
            payload == null && method == "DELETE" -> null
            payload == null -> ByteArray(0).toRequestBody()
            else -> payload
        }
        req.method(method, reqBody)

        val resp = try {
            // execute blocks the calling thread. NetState is told about each success and each
            // failure.
            client.newCall(req.build()).execute().also { NetState.onRequestOk() }
        } catch (e: Exception) {
            NetState.onRequestFail()
            throw NetworkException("网络不可用，请检查网络后重试")
        }
        resp.use { r ->
            val text = try {
                r.body?.string().orEmpty()
            } catch (_: Exception) {
                ""
            }
            if (text.isBlank()) {
                // 空 body 的 401 按会话过期处理，而不是报网络错误。
                if (r.code == 401) {
                    // The replay passes retry=false and rereads the token, so a request is sent at
                    // most twice.
                    if (auth && retry && doRefresh()) return request(method, path, body, query, auth, retry = false)
                    // Anonymous calls fail here without touching the stored session.
                    if (auth) expire()
                    throw ApiException(40100, "请先登录")
                }
                throw NetworkException("服务器无响应（HTTP ${r.code}）")
            }
            val root = try {
                json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                throw NetworkException("服务器响应异常")
            }
            // A missing or non-numeric code counts as -1, so it fails like any other nonzero code.
            val code = (root["code"] as? JsonPrimitive)?.intOrNull ?: -1
            // An absent data field returns null, which is still a success.
            if (code == 0) return root["data"]
            if (code == 40100 && auth && retry && doRefresh()) {
                return request(method, path, body, query, auth, retry = false)
            }
            if (code == 40100 && auth) expire()
            val message = (root["message"] as? JsonPrimitive)?.contentOrNull ?: "请求失败"
            throw ApiException(code, message)
        }
    }

    private fun expire() {
        clearSession()
        // Runs on the thread that made the request, not on Main.
        onSessionExpired?.invoke()
    }

    var onSessionExpired: (() -> Unit)? = null

    /**
     * Synchronized so that concurrent refreshes run one after another, each reading the refresh
     * token the previous one saved.
     */
    @Synchronized
    private fun doRefresh(): Boolean {
        val rt = refreshToken
        if (rt.isNullOrBlank()) return false
        return try {
            // The HTTP status is not checked. Success means only that the reply holds
            // data.accessToken; every other outcome, exceptions included, returns false and leaves
            // the stored tokens as they were.
            val url = ApiConfig.api("/auth/token/refresh")
            val body = buildJsonObject { put("refreshToken", rt) }.toString().toRequestBody(JSON_TYPE)
            val req = Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("X-Device-Id", deviceId).method("POST", body).build()
            client.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: return false
                val data = json.parseToJsonElement(text).jsonObject["data"]?.jsonObject ?: return false
                val at = data.str("accessToken") ?: return false
                token = at
                // If the reply has no new refresh token, the new access token is used as one.
                refreshToken = data.str("refreshToken") ?: at
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    // ---------- multipart upload ----------
    fun upload(path: String, bytes: ByteArray, fileName: String, mime: String): JsonElement? {
        // No refresh or replay here. The HTTP status is ignored, and an empty reply fails parsing
        // and surfaces as NetworkException.
        val url = ApiConfig.api(path)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mime.toMediaType())).build()
        val req = Request.Builder().url(url)
            .addHeader("Authorization", "Bearer ${token.orEmpty()}")
            .addHeader("X-Device-Id", deviceId)
            .post(body).build()
        val text = try {
            client.newCall(req).execute().use { it.body?.string().orEmpty() }
        } catch (e: Exception) {
            throw NetworkException("网络不可用，请稍后重试")
        }
        val root = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw NetworkException("上传失败")
        }
        val code = (root["code"] as? JsonPrimitive)?.intOrNull ?: -1
        if (code != 0) throw ApiException(code, root.str("message") ?: "上传失败")
        return root["data"]
    }

    /** 相对路径 → 完整 URL；以 http 开头的原样返回。 */
    fun mediaUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        // No slash is inserted, so a relative path needs a leading "/". Both "http" and "https"
        // URLs pass through unchanged.
        return if (path.startsWith("http")) path else ApiConfig.baseUrl + path
    }

    // ---------- coroutine helper: IO work, Main callbacks ----------
    fun run(
        block: suspend (suspend (suspend () -> Unit) -> Unit) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Each call gets a fresh scope tied to no lifecycle. The block receives a function that
        // runs UI lambdas on Main, for example Api.run({ ui -> val d = Api.get("me"); ui { show(d)
        // } }, { toast(it) }).
        CoroutineScope(Dispatchers.IO).launch {
            try {
                block { f -> withContext(Dispatchers.Main.immediate) { f() } }
            } catch (e: ApiException) {
                withContext(Dispatchers.Main.immediate) { onError(e.message ?: "请求失败") }
            } catch (e: NetworkException) {
                withContext(Dispatchers.Main.immediate) { onError(e.message ?: "网络不可用") }
            } catch (e: Exception) {
                // Any other exception is logged and the user gets a generic message.
                Log.w("Api", "unexpected", e)
                withContext(Dispatchers.Main.immediate) { onError("操作失败，请稍后重试") }
            }
        }
    }
}
