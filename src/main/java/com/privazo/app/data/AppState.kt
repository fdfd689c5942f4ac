/*
 * Drives the app's top-level screen routing and the global state behind it, held as Compose state
 * so the UI recomposes when the phase, the privacy flag or the update info change. init must run
 * once before the rest: it sets up Api and Store, restores the session, loads accounts and starts
 * network watching, then enters MAIN only if logged in with privacy agreed. Login, logout and
 * account switching all pass through refreshForAccount, which rebuilds the per-account stores for
 * AccountStore.currentId. Update checks run on Api.scope and fill the latest* fields that the
 * update dialog and openDownload read.
 */
package com.privazo.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.privazo.app.BuildConfig
import com.privazo.app.DebugQa

import kotlinx.coroutines.launch

/** App 级顶层路由状态：闪屏 → 隐私协议 →(是) 主界面 / 登录页 */
object AppState {
    enum class Phase { SPLASH, PRIVACY, MAIN, AUTH }

    /**
     * Starts at SPLASH and can only be changed from inside this object; finishSplash picks PRIVACY
     * when privacy is not agreed, else MAIN or AUTH by login state.
     */
    var phase by mutableStateOf(Phase.SPLASH); private set
    var privacyAgreed by mutableStateOf(false); private set

    /** 待处理的邀请码 */
    var pendingStarNo by mutableStateOf<String?>(null)
    /** 待处理备注的好友 id */
    var pendingRemarkFriendId by mutableStateOf<Long?>(null)
    /** 待处理的群成员列表 */
    var pendingGroupMembers by mutableStateOf("")

    /** 服务端返回的最新版本信息 */
    var latestVersion by mutableStateOf<String?>(null)
    /**
     * Stays 0 until a version request succeeds; checkUpdate compares it against localVersionCode.
     */
    var latestVersionCode by mutableStateOf(0)
    var latestNotes by mutableStateOf("")
    var latestForce by mutableStateOf(false)
    var latestUrl by mutableStateOf("")
    var updateDialog by mutableStateOf(false)   // 是否显示弹更对话框
    /** 当前 App 版本 */
    val localVersionName = BuildConfig.VERSION_NAME
    val localVersionCode = BuildConfig.VERSION_CODE

    /**
     * Set before any work, so a second init call returns at once and nothing is registered twice.
     */
    private var initialized = false
    /**
     * Optional UI sink for every message raised here; messages are dropped while it is null.
     */
    var onToast: ((String) -> Unit)? = null

    /** 应用启动时调用一次：初始化存储、路由，并按是否已登录进入主界面或登录页 */
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val app = context.applicationContext
        Api.init(app)
        Store.init(app)
        // 会话过期：仍在主界面时本地退出、回登录页并提示
        Api.onSessionExpired = {
            if (phase == Phase.MAIN) { logoutLocal(); phase = Phase.AUTH; onToast?.invoke("登录已过期，请重新登录") }
        }
        privacyAgreed = Store.prefs.getBoolean("privacy_agreed", false)
        Api.restoreSession()
        // 调试 QA 钩子命中时自动同意隐私并重新恢复会话
        if (DebugQa.consume(app)) { privacyAgreed = true; Api.restoreSession() }
        AccountStore.init()
        SettingsStore.loadSystem(Api.scope)
        watchNetwork(app)
        // Account state is rebuilt whenever an account is logged in, even without privacy consent;
        // phase only moves to MAIN when both hold, otherwise it stays SPLASH until finishSplash.
        if (AccountStore.loggedIn) refreshForAccount()
        if (AccountStore.loggedIn && privacyAgreed) { phase = Phase.MAIN; checkUpdate() }
    }

    /** 按当前登录账号重建账号级状态（好友/设置/收藏/会话 + 星球缓存 + WS）。 */
    fun refreshForAccount() {
        val id = AccountStore.currentId
        FriendStore.init(id); SettingsStore.init(id); CollectionStore.init(id); ConversationStore.init(id)
        QuickPhraseStore.reset(); MomentStore.clear()
        // An id of 0 is the no-account case, as after logoutLocal, so the planet cache is reset
        // and no WebSocket or profile fetch happens.
        if (id == 0L) { PlanetStore.reset(); return }
        // Remote work also needs a live Api session; AccountStore.loggedIn alone does not start
        // it.
        if (Api.loggedIn) { WsClient.connect(); Session.refreshMe() }
    }

    /** 本地退出：断开 WS、清会话与账号，并按当前（无）账号重载状态；调用方负责跳回登录页 */
    fun logoutLocal() {
        WsClient.disconnect()
        Api.clearSession()
        AccountStore.logout()
        refreshForAccount()
    }

    /** 同意隐私：记下并持久化 */
    fun agreePrivacy() {
        privacyAgreed = true; Store.prefs.edit().putBoolean("privacy_agreed", true).apply()
    }
    /** 闪屏结束：按隐私/登录态定去向 */
    fun finishSplash() {
        phase = when { !privacyAgreed -> Phase.PRIVACY; AccountStore.loggedIn -> Phase.MAIN; else -> Phase.AUTH }
        if (AccountStore.loggedIn) checkUpdate()
    }
    /** 登录成功后切入主界面：先刷账号级状态，再做登录收尾并检查更新 */
    fun enterMain(loginPhone: String = Api.loginPhone) {
        refreshForAccount(); phase = Phase.MAIN
        // Messages produced by the login follow-up are forwarded to onToast.
        Session.onLoggedIn(loginPhone) { msg -> onToast?.invoke(msg) }
        checkUpdate()
    }
    /** 本地退出后回登录页，登录另一个账号（登录页保留 Api.loginPhone） */
    fun switchToAnother() { logoutLocal(); backToAuth() }
    /** 去登录页 */
    fun backToAuth() { phase = Phase.AUTH }
    /** 返回主界面 */
    fun backToMain() { phase = Phase.MAIN }
    /** 去隐私协议页 */
    fun goPrivacy() { phase = Phase.PRIVACY }

    /** 拉版本接口，记录最新版本；版本号高于本地则显示更新弹窗，否则按需提示已是最新 */
    fun checkUpdate(showIfLatest: Boolean = false) {
        Api.scope.launch {
            // runCatching swallows request failures, so the latest* fields keep their previous
            // values.
            runCatching { ApiService.version(localVersionCode) }.onSuccess {
                latestVersion = it.versionName; latestVersionCode = it.versionCode; latestNotes = it.notes
                latestForce = it.force; latestUrl = it.downloadUrl
            }
            // Example: local code 12 and server code 13 shows the dialog; equal codes only toast,
            // and only when showIfLatest is true.
            if (latestVersionCode > localVersionCode) updateDialog = true
            else if (showIfLatest) onToast?.invoke("当前已是最新版本")
        }
    }
    /**
     * 打开下载地址（交外部浏览器下载）。
     * startActivity 用 runCatching 吞掉异常，坏的 scheme 只是悄悄失败而非闪退。空地址回退到默认地址。
     */
    fun openDownload(context: Context) {
        val url = latestUrl.ifBlank { "https://updates.example/download/app.apk" }
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * 网络状态监听：网络变化汇报到 NetState.updateSystemNet；
     * 网络恢复时立即唤醒推送(WS)+重同步+重发。
     * 优先 ConnectivityManager 回调；注册抛异常则降级为 CONNECTIVITY_CHANGE 广播。
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private fun watchNetwork(app: Context) {
        // Keeps repeated calls from registering a second callback.
        if (netCallback != null) return
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Online only if an active network exists and reports INTERNET capability; a null at
        // either step gives false.
        val hasNet = cm.activeNetwork?.let { cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) } == true
        NetState.updateSystemNet(hasNet)   // 启动快照
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                NetState.updateSystemNet(true)
                if (Api.loggedIn) {
                    WsClient.wake()                                    // 唤醒推送连接
                    // Resync runs only when wake did not leave the socket connected; resendAll
                    // runs either way.
                    if (!WsClient.connected) ConversationStore.resyncAll() // 未连上时补拉一次
                    ConversationStore.resendAll()                      // 重发掉线期间卡住的消息
                }
            }
            override fun onLost(network: Network) {
                // 仅当当前活动网络也不可用时才标断网
                val cur = cm.activeNetwork
                val live = cur != null && cm.getNetworkCapabilities(cur)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                NetState.updateSystemNet(live)
            }
        }
        // Stored before registering, so even when the broadcast fallback is used a later call
        // still returns early.
        netCallback = cb
        if (runCatching { cm.registerDefaultNetworkCallback(cb) }.isFailure) {
            @Suppress("DEPRECATION")
            runCatching {
                app.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) {
                        // The fallback is coarser: it checks no capability and triggers no wake,
                        // resync or resend.
                        NetState.updateSystemNet(cm.activeNetwork != null) // 仅按是否有活动网络判断
                    }
                }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        }
    }
}
