package com.privazo.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.long
import com.privazo.app.data.obj
import com.privazo.app.data.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.privazo.app.data.ApiConfig
import com.privazo.app.data.AppState
import com.privazo.app.data.WsClient
import com.privazo.stub.StubBackend
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities

/** One stub backend on 127.0.0.1 for the whole test run; tests use their own phones. */
object TestBackend {
    val stub: StubBackend by lazy { StubBackend().start(0) }
}

/**
 * Points the app at the stub and runs the Application's start again on the fresh Robolectric
 * application (the process-wide objects outlive one test), then MainActivity is launched.
 */
class AppRule : ExternalResource() {
    val stub get() = TestBackend.stub
    val app: PrivaZoApp get() = ApplicationProvider.getApplicationContext<Context>() as PrivaZoApp

    public override fun before() {
        ApiConfig.baseUrl = stub.baseUrl; ApiConfig.wsUrl = stub.wsUrl
        Api.clearSession()
        restart()
    }

    /** The Application starts again over what is stored, as after a process restart. */
    fun restart() = restartApp(app)

}

/**
 * A process restart inside one Robolectric run: the process-wide objects are set back to their
 * start and the Application's onCreate runs again over the stored preferences.
 */
fun restartApp(app: PrivaZoApp) {
    WsClient.disconnect()
    // a new process starts in the foreground: the stopped activity left WsClient in the background
    WsClient::class.java.getDeclaredField("inBackground").apply { isAccessible = true }.setBoolean(null, false)
    AppState.updateDialog = false
    AppState::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    AppState::class.java.getDeclaredField("netCallback").apply { isAccessible = true }.set(null, null)
    AppState::class.java.getDeclaredMethod("setPhase", AppState.Phase::class.java).apply { isAccessible = true }.invoke(AppState, AppState.Phase.SPLASH)
    app.onCreate()
    hostNetworkUp(app)
}

typealias AppCompose = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun appRules(appRule: AppRule, compose: AppCompose): RuleChain = RuleChain.outerRule(appRule).around(compose)
fun appCompose(): AppCompose = createAndroidComposeRule<MainActivity>()

fun AppCompose.waitText(text: String, timeout: Long = 30_000) =
    try { waitUntil(timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() } }
    catch (e: Throwable) { throw AssertionError("no \"$text\" in\n" + DebugQa.dumpTree(activity).substringBefore("---view---"), e) }

fun AppCompose.click(text: String) {
    try { waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
    catch (e: Throwable) { throw AssertionError("no \"$text\" in\n" + DebugQa.dumpTree(activity), e) }
    onAllNodesWithText(text).onFirst().performClick(); waitForIdle()
}

fun AppCompose.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label, substring = true))

fun AppCompose.type(label: String, value: String) { field(label).performTextReplacement(value); waitForIdle() }

/** Waits for a condition that is not in the UI tree, running the main looper meanwhile. */
fun AppCompose.waitFor(timeout: Long = 30_000, what: String = "condition", cond: () -> Boolean) =
    try { waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); cond() } }
    catch (e: Throwable) { throw AssertionError("$what not met; phase ${AppState.phase}, last toast ${lastToast()}", e) }

fun AppCompose.waitPhase(p: AppState.Phase) = waitFor(what = "phase $p") { AppState.phase == p }

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** Splash, privacy consent, then the login page. */
fun AppCompose.toLogin() {
    click("同意并继续")
    waitText("获取验证码")
}

/** Signs in with phone and password through the login page and waits for the main phase. */
fun AppCompose.passwordLogin(phone: String, password: String) {
    toLogin()
    click("使用密码登录")
    type("手机号", phone); type("密码", password)
    click("登录")
    waitPhase(AppState.Phase.MAIN)
    dismissUpdate()
    settleAfterLogin()
}

/**
 * Entering main starts several loads at once (profile, friends, conversations, phrases, planet);
 * a test acts only after they have landed, so a late one can't overwrite what the test just did.
 */
fun AppCompose.settleAfterLogin() {
    waitFor(what = "profile loaded") { AccountStore.current.id != 0L && AccountStore.current.id == Api.userId }
    settle()
}

/** Lets the requests in flight land (the main looper runs meanwhile). */
fun AppCompose.settle(ms: Long = 1500) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    waitForIdle()
}

/** The stub serves a newer version, so entering main shows the update dialog: later. */
fun AppCompose.dismissUpdate() {
    waitFor(what = "update dialog") { AppState.updateDialog }
    click("稍后")
}

fun AppCompose.waitToast(text: String) = waitFor(what = "toast $text") { lastToast() == text }

/** The host's stand-in network: Robolectric's default network lacks INTERNET; give it and announce it. */
fun hostNetworkUp(app: Context) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    val net = cm.activeNetwork ?: return
    shadowOf(cm).setNetworkCapabilities(net, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
}

/** The host's network going away: the network loses INTERNET and the app's callbacks hear onLost. */
fun hostNetworkDown(app: Context) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val net = cm.activeNetwork ?: return
    shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance())
    shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
}

/** Calls the stub directly, outside the app (for setting up other users). Returns the envelope's data. */
fun stubCall(method: String, path: String, token: String? = null, body: String? = null): JsonElement? {
    val req = Request.Builder().url(TestBackend.stub.baseUrl + path)
        .method(method, body?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody())
    if (token != null) req.header("Authorization", "Bearer $token")
    val text = OkHttpClient().newCall(req.build()).execute().use { it.body!!.string() }
    val root = Api.json.parseToJsonElement(text).jsonObject
    check(root["code"].toString() == "0") { "$method $path: $text" }
    return root["data"]
}

/** A new user registered by SMS code on the stub, with a password and a nickname; returns (id, token). */
fun registerUser(phone: String, nickname: String, password: String = "abc12345"): Pair<Long, String> {
    stubCall("POST", "/auth/sms/send", body = """{"phone":"$phone","scene":"login"}""")
    val d = stubCall("POST", "/auth/register/login", body = """{"phone":"$phone","code":"${TestBackend.stub.smsCode(phone)}"}""")
    val token = d.str("accessToken")!!
    stubCall("POST", "/auth/password/set", token, """{"password":"$password"}""")
    stubCall("PUT", "/user/profile", token, """{"nickname":"$nickname"}""")
    return d.obj("user").long("id")!! to token
}

/** The host's stand-in location: both location permissions granted and a last known fix on GPS and network. */
fun hostLocation(app: Context, lat: Double = 31.23042, lng: Double = 121.47370) {
    shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    for (p in listOf(android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER))
        shadowOf(lm).setLastKnownLocation(p, android.location.Location(p).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
}
