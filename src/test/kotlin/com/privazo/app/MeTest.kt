/*
 * Drives the me tab and its screens with the Compose test rule against the stub backend. Each test
 * registers a user with its own phone, logs in through the UI, then checks both the screens and
 * app state: AccountStore, SettingsStore, ApiConfig, Fingerprint, CollectionStore and
 * QuickPhraseStore. Some tests seed data through ApiService directly, or read stub.log to confirm
 * what reached the server. The settings test changes ApiConfig, restarts through appRule and
 * recreates the activity to check what persists. The last test throws on a plain thread and
 * flushes Reporter to follow crash files and queued events to the server.
 */
package com.privazo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.ApiConfig
import com.privazo.app.data.AppState
import com.privazo.app.data.CollectionStore
import com.privazo.app.data.Fingerprint
import com.privazo.app.data.QuickPhraseStore
import com.privazo.app.data.Reporter
import com.privazo.app.data.SettingsStore
import com.privazo.app.data.WsClient
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Jobs 19-21 and 23-27: the me tab, profile, settings, collections, quick phrases, beans, logout, reports. */
@RunWith(AndroidJUnit4::class)
class MeTest {
    private val appRule = AppRule()
    private val compose = appCompose()
    @get:Rule val rules = appRules(appRule, compose)
    /**
     * A getter, so appRule.stub is read when a test uses it, not while the class is being
     * constructed before the rules run.
     */
    private val stub get() = appRule.stub

    /** A fresh user signed in, on the me tab. */
    private fun meTab(phone: String, nick: String) {
        registerUser(phone, nick)
        compose.passwordLogin(phone, "abc12345")
        compose.click("我的")
        // Seeing the nickname confirms the me tab has loaded the new account.
        compose.waitText(nick)
    }

    /** Clicks through the semantics action, so rows below the fold work too. */
    private fun tap(text: String) {
        compose.waitText(text)
        // Runs the node's OnClick action directly, so no touch is injected and rows below the
        // visible area work without scrolling.
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Uses the first node described as 返回, the screen's own back button, rather than the system
     * back path.
     */
    private fun back() { compose.onAllNodes(hasContentDescription("返回")).onFirst().performClick(); compose.waitForIdle() }

    @Test fun meTabShowsAccountAndOpensItsEntries() {
        meTab("13900000801", "我的甲")
        compose.waitText("星号 ${AccountStore.current.starNo}")
        // 100 is the registration grant that the bean log test also checks.
        compose.waitText("100")
        // Each entry opens a screen identified by a text it shows; going back must land on the me
        // tab again, which shows 账号与安全.
        for ((entry, title) in listOf("设置" to "字体大小", "关于" to "版本 1.0.4", "星豆" to "星豆明细", "我的收藏" to "暂无收藏", "快捷短语" to "平台短语")) {
            tap(entry); compose.waitText(title)
            back(); compose.waitText("账号与安全")
        }
    }

    @Test fun profileChangesAvatarNicknameSignatureGenderAndShowsQr() {
        meTab("13900000802", "资料乙")
        tap("资料乙"); compose.waitText("个人信息")
        // avatar: the picker is answered with a picture file
        val png = File.createTempFile("avatar", ".png").apply {
            // An 8×8 blank PNG is enough for the avatar upload.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        tap("头像")
        // Tapping the avatar starts a for-result picker, answered here with the file's Uri.
        val req = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        compose.waitToast("头像已更新")
        compose.waitFor { AccountStore.current.avatar.isNotBlank() }
        // nickname and emoji
        tap("昵称"); compose.type("昵称", "资料丙"); compose.type("表情", "🐱"); compose.click("保存")
        compose.waitToast("资料已保存")
        // Nickname and emoji are saved together by one 保存.
        compose.waitFor { AccountStore.current.nickname == "资料丙" && AccountStore.current.emoji == "🐱" }
        // signature
        tap("个性签名"); compose.type("个性签名", "今天也要开心"); compose.click("保存")
        compose.waitToast("个性签名已保存")
        compose.waitText("今天也要开心")
        // gender and age
        tap("性别与年龄"); compose.waitText("生日")
        tap("女"); compose.type("生日", "2000-01-02"); compose.click("保存")
        compose.waitToast("资料已保存")
        // Choosing 女 stores gender 2, and the birthday is kept as the typed string.
        compose.waitFor { AccountStore.current.gender == 2 && AccountStore.current.birthday == "2000-01-02" }
        // The profile summary starts with the gender followed by " · ".
        compose.waitText("女 · ")
        // my QR code
        tap("我的二维码")
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("二维码")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitText("星号 ${AccountStore.current.starNo}")
    }

    @Test fun settingsSwitchesLineAndFontAreKeptAfterRestart() {
        meTab("13900000803", "设置丁")
        tap("设置")
        // Turns off three switches; the wait confirms each state in SettingsStore.
        tap("消息已读回执"); tap("在线状态可见"); tap("加好友需要验证")
        compose.waitFor { !SettingsStore.readReceiptState() && !SettingsStore.onlineVisibleState() && !SettingsStore.friendVerifyState() }
        // a line's addresses replace the ones in use (another name for the same stub here)
        val localhost = stub.baseUrl.replace("127.0.0.1", "localhost") to stub.wsUrl.replace("127.0.0.1", "localhost")
        ApiConfig.baseUrl = localhost.first; ApiConfig.wsUrl = localhost.second
        tap("线路"); tap("备用线路")
        assertEquals(stub.baseUrl to stub.wsUrl, ApiConfig.baseUrl to ApiConfig.wsUrl)
        // The socket must reconnect on the newly chosen line.
        compose.waitFor(what = "socket on the line") { WsClient.connected }
        tap("测速"); compose.waitText(" ms")
        tap("字体大小"); tap("特大")
        // 特大 maps to fontScale 1.3, stored as level 3.
        compose.waitFor { SettingsStore.fontScale == 1.3f }
        back(); back(); compose.waitText("账号与安全")
        // a process restart: everything comes back from the device and the server
        ApiConfig.baseUrl = localhost.first; ApiConfig.wsUrl = localhost.second
        appRule.restart()
        // After appRule.restart the activity is recreated so the UI is built on the restarted app;
        // the update dialog shown at start is then dismissed.
        compose.activityRule.scenario.recreate()
        compose.dismissUpdate()
        compose.click("我的"); tap("设置")
        // Waits until settings and the account have reloaded from storage and the server (a
        // nonzero account id).
        compose.waitFor { SettingsStore.friendVerifyState() == false && AccountStore.current.id != 0L }
        assertFalse(SettingsStore.readReceiptState()); assertFalse(SettingsStore.onlineVisibleState())
        assertEquals(1, SettingsStore.lineIndex); assertEquals(3, SettingsStore.fontSizeLevel)
        compose.waitFor(what = "stored line") { ApiConfig.baseUrl == stub.baseUrl && ApiConfig.wsUrl == stub.wsUrl }
        compose.waitText("备用线路"); compose.waitText("特大")
        // No switch on the screen carries the 已开启 description in the unmerged tree.
        assertTrue(compose.onAllNodes(hasContentDescription("已开启"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun settingsFeedbackUpdateYouthAboutFontAndFingerprint() {
        meTab("13900000804", "设置戊")
        tap("设置")
        // feedback: empty refused, then sent to the server
        tap("意见反馈"); compose.click("提交")
        compose.waitToast("反馈内容不能为空")
        compose.type("反馈内容", "希望增加夜间模式"); compose.click("提交")
        compose.waitToast("感谢反馈，我们会尽快处理")
        // The stub logs the feedback together with the sender's nickname.
        assertTrue(stub.log.any { it.contains("feedback from 设置戊: 希望增加夜间模式") })
        // check for update: the dialog with its download link
        tap("检查更新"); compose.waitText("发现新版本"); compose.onNodeWithText("立即更新").assertExists(); compose.click("稍后")
        // font size scales the app's text
        tap("字体大小")
        val preview = "预览：你好，欢迎来到 PrivaZo 星球"
        // the text's layout carries the density it was measured with
        fun scale(): Float { val r = mutableListOf<TextLayoutResult>()
            compose.onNodeWithText(preview).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(r) }
            return r.first().layoutInput.density.fontScale }
        val before = scale()
        tap("特大")
        // Exact float comparison: a base scale of 1.0 must become 1.3.
        compose.waitFor(what = "larger text") { scale() == before * 1.3f }
        // Going back to 标准 keeps the larger text out of the rest of the test.
        tap("标准"); back()
        // youth mode: on with a password, off only with that password
        tap("青少年模式"); compose.waitText("22:00")
        compose.type("设置密码", "1234"); compose.click("开启青少年模式")
        compose.waitToast("青少年模式已开启")
        // A wrong password is refused and youth mode stays on; only the password set when turning
        // it on turns it off.
        compose.type("开启时设置的密码", "9999"); compose.click("关闭青少年模式")
        compose.waitToast("密码错误")
        compose.type("开启时设置的密码", "1234"); compose.click("关闭青少年模式")
        compose.waitToast("青少年模式已关闭")
        assertFalse(SettingsStore.youthModeState())
        back()
        // about
        tap("关于"); compose.waitText("版本 1.0.4"); compose.waitText("Privazo 星球")
        back()
        // fingerprint: the password is checked, then the (stand-in) sensor confirms
        val bm = compose.activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // Makes the device report a strong biometric, so the setting can show its prompt.
        Shadow.extract<ShadowBiometricManager>(bm).apply { setCanAuthenticate(true); setAuthenticatorType(BIOMETRIC_STRONG) }
        tap("指纹登录"); compose.type("登录密码", "wrong999"); compose.click("确定")
        // A wrong login password shows an error text and no biometric prompt.
        compose.waitText("密码错误")
        compose.type("登录密码", "abc12345"); compose.click("确定")
        compose.waitFor(what = "biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitToast("指纹登录已开启")
        assertTrue(Fingerprint.enabled(compose.activity))
        // signed out, the login page signs in with the fingerprint's stored phone and password
        tap("退出登录"); compose.click("确认退出"); compose.click("退出")
        // On the login page the fingerprint button signs in with the phone and password stored
        // when the setting was turned on.
        compose.click("指纹登录")
        compose.waitFor(what = "biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitPhase(AppState.Phase.MAIN)
        // After login the update dialog is dismissed and the post-login work is allowed to settle
        // before the tab is clicked.
        compose.dismissUpdate(); compose.settleAfterLogin()
        compose.click("我的"); tap("设置")
        // Tapping the enabled setting turns it off directly, with a toast and no prompt.
        tap("指纹登录"); compose.waitToast("指纹登录已关闭")
        assertFalse(Fingerprint.enabled(compose.activity))
    }

    @Test fun collectionsListRemoveSelectedAndClearAll() {
        meTab("13900000805", "收藏己")
        val conv = ApiService.supportConversation()!!
        for (t in listOf("第一条收藏", "第二条收藏", "第三条收藏")) {
            // Three text messages (type 1) go to the support conversation with client ids built
            // from their text and are collected on the server before the screen opens.
            val m = ApiService.sendMessage(conv.id, "c-$t", buildJsonObject { put("type", JsonPrimitive(1)); put("content", JsonPrimitive(t)) })!!
            ApiService.collect(m.msgId)
        }
        tap("我的收藏")
        compose.waitText("第三条收藏"); compose.waitText("第一条收藏")
        // Tapping an item selects it, and the delete button counts the selection.
        tap("第二条收藏"); tap("删除所选（1）")
        compose.waitToast("已删除")
        compose.waitUntil { compose.onAllNodesWithText("第二条收藏").fetchSemanticsNodes().isEmpty() }
        // The server keeps the other two.
        assertEquals(2, ApiService.collections().size)
        tap("清空"); compose.click("全部清空")
        compose.waitText("暂无收藏")
        // Clearing must empty both the server's list and the local store.
        assertTrue(ApiService.collections().isEmpty() && CollectionStore.items.isEmpty())
    }

    @Test fun quickPhrasesShowPlatformAndMineAddAndRemove() {
        meTab("13900000806", "短语庚")
        tap("快捷短语")
        compose.waitText("好的，收到")
        // An empty phrase is refused with a toast.
        tap("添加"); compose.waitToast("短语内容不能为空")
        compose.type("新短语", "马上就到")
        tap("添加"); compose.waitToast("已添加")
        compose.waitText("马上就到")
        // A new phrase goes to the front of the bar list.
        assertEquals("马上就到", QuickPhraseStore.bar().first())
        tap("删除"); compose.waitToast("已删除")
        compose.waitText("还没有添加短语")
        assertFalse("马上就到" in QuickPhraseStore.bar())
    }

    @Test fun beanLogShowsBalanceTotalsTransactionsAndDetail() {
        meTab("13900000807", "星豆辛")
        tap("星豆")
        // A new account has 100 income from the registration grant and no spending.
        compose.waitText("星豆明细"); compose.waitText("累计收入 100    累计支出 0")
        tap("注册赠送")
        compose.waitText("流水号："); compose.waitText("变动后：100")
        compose.click("关闭")
        // Closing the detail removes its serial-number line.
        compose.waitUntil { compose.onAllNodesWithText("流水号：", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun logoutConfirmsClearsTheAccountAndShowsLogin() {
        meTab("13900000808", "退出壬")
        val uid = Api.userId
        // A per-user setting written before logout; it must read back as the default afterwards.
        com.privazo.app.data.Store.putInt(uid, "font_size", 2)
        tap("设置"); tap("退出登录")
        compose.click("确认退出"); compose.click("取消")
        // Cancelling the confirmation keeps the session in the MAIN phase.
        assertEquals(AppState.Phase.MAIN, AppState.phase)
        compose.click("确认退出"); compose.click("退出")
        compose.waitPhase(AppState.Phase.AUTH)
        compose.waitText("欢迎来到 PrivaZo")
        assertFalse(Api.loggedIn); assertEquals(0L, AccountStore.current.id)
        // Polled because the server logout may be logged after the phase has changed.
        compose.waitFor(what = "server logout") { stub.log.any { it.startsWith("logout 退出壬") } }
        // Reads the default 1, so logout removed the user's stored font_size of 2.
        assertEquals(1, com.privazo.app.data.Store.getInt(uid, "font_size", 1))
    }

    @Test fun crashFileAndQueuedEventReachTheServer() {
        val crashDir = File(appRule.app.filesDir, "crash")
        // join waits for the thread to finish, and the uncaught-exception handler runs on that
        // thread, so the crash file is written before the check.
        Thread { throw IllegalStateException("boom-me8") }.apply { start(); join() }
        assertTrue(crashDir.listFiles()!!.any { it.readText().contains("boom-me8") })
        Reporter.flushCrashes()
        // Flushing sends each crash file and deletes it, leaving the directory empty.
        assertTrue(crashDir.listFiles()!!.isEmpty())
        assertTrue(stub.log.any { it.startsWith("crash report: java.lang.IllegalStateException: boom-me8") })
        Reporter.event("me8_event", mapOf("k" to 1))
        val track = File(appRule.app.filesDir, "track.jsonl")
        // The event may already be sent or still be queued in track.jsonl; either counts before
        // the flush.
        compose.waitFor(what = "event queued") { stub.log.any { "me8_event" in it } || (track.exists() && "me8_event" in track.readText()) }
        Reporter.flushTrack()
        // After flushTrack, the stub has logged a track line holding the event name.
        assertTrue(stub.log.any { it.startsWith("track:") && "me8_event" in it })
    }
}
