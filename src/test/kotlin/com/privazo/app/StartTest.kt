/*
 * Drives launch, privacy consent, SMS and password sign-in, the account picker, session
 * persistence and expiry, the planet home, and the QA debug hooks through the real activity under
 * Robolectric. UI steps are checked against the shared singletons AppState, AccountStore, Api and
 * WsClient rather than against the UI alone. The stub is reached through appRule to read the SMS
 * codes it issues. Some steps change global state directly, such as Session.logout, Api.putSecure
 * or ApiConfig.baseUrl, to reach states the UI cannot easily produce.
 */
package com.privazo.app

import android.os.Bundle
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.AppState
import com.privazo.app.data.Session
import com.privazo.app.data.WsClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 1-5, 16 and 29: launch, sign-in flows, session, planet home and the QA hooks. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    private val appRule = AppRule()
    private val compose = appCompose()
    @get:Rule val rules = appRules(appRule, compose)
    /**
     * This getter reads appRule.stub on each access instead of capturing it when the class is
     * built.
     */
    private val stub get() = appRule.stub

    @Test fun launchShowsSplashThenPrivacyThenLoginOrLeaves() {
        compose.waitText("用户协议与隐私政策")
        // Declining must finish the activity and leave the privacy flag unset.
        compose.click("不同意并退出")
        assertTrue(compose.activity.isFinishing)
        assertFalse(AppState.privacyAgreed)
        compose.click("同意并继续")
        compose.waitText("欢迎来到 PrivaZo")
        // Agreeing moves the app into the AUTH phase.
        assertEquals(AppState.Phase.AUTH, AppState.phase)
    }

    @Test fun newPhoneSignsUpBySmsThroughPasswordAndProfile() {
        val phone = "13900000011"
        compose.toLogin()
        compose.click("+86 ▾"); compose.click("HK +852")
        compose.type("手机号", phone)
        compose.click("获取验证码")
        // The code screen must show the picked region prefix together with the number.
        compose.waitText("+852 $phone")
        // Logging in before any code is entered must be refused, checked through the last toast.
        compose.click("登录")
        assertEquals("请输入验证码", lastToast())
        compose.click("发送验证码")
        compose.waitText("模拟通道")
        // The wrong code is chosen so that it can never equal the issued one. It is "000000", or
        // "111111" if the stub happened to issue "000000".
        compose.type("验证码", "000000".takeIf { it != stub.smsCode(phone) } ?: "111111")
        compose.click("登录")
        compose.waitToast("验证码错误")
        compose.type("验证码", stub.smsCode(phone)!!)
        compose.click("登录")
        // A phone with no account goes on to set a password and then a profile, before it reaches
        // MAIN.
        compose.waitText("确认密码")
        // The label is matched by its prefix only, so the hint text that follows it does not
        // matter.
        compose.type("密码（至少", "abc12345"); compose.type("确认密码", "abc12345")
        compose.click("完成")
        compose.waitText("昵称")
        compose.type("昵称", "新星")
        compose.click("保存")
        compose.waitPhase(AppState.Phase.MAIN)
        compose.dismissUpdate()
        compose.waitText("新星")
        // The account signed in is the one for the new phone number.
        assertEquals(phone, AccountStore.current.phone)
    }

    @Test fun knownUserSignsInByPasswordAndWrongOneIsRefused() {
        compose.toLogin()
        compose.click("使用密码登录")
        compose.type("手机号", "13800000001"); compose.type("密码", "wrong999")
        compose.click("登录")
        compose.waitToast("密码错误")
        compose.type("密码", "abc12345")
        compose.click("登录")
        compose.waitPhase(AppState.Phase.MAIN)
        compose.waitText("星河")
    }

    /**
     * A phone shared by two accounts gets the picker after SMS, can add a third account, and then
     * gets the same picker from the password screen.
     */
    @Test fun phoneWithTwoAccountsGetsThePickerAndCanAddOne() {
        val phone = "13800000003"
        compose.toLogin()
        compose.type("手机号", phone)
        compose.click("获取验证码")
        compose.click("发送验证码")
        compose.waitText("模拟通道")
        compose.type("验证码", stub.smsCode(phone)!!)
        compose.click("登录")
        compose.waitText("选择账号")
        compose.waitText("北辰"); compose.waitText("南溪")
        compose.click("新建账号")
        compose.type("登录密码", "abc12345"); compose.type("确认密码", "abc12345")
        compose.type("支付密码", "123456")
        compose.click("创建并登录")
        // A payment password of sequential digits is refused.
        compose.waitToast("支付密码不能是连续数字")
        // With the payment password left empty, account creation goes through.
        compose.type("支付密码", "")
        compose.click("创建并登录")
        compose.waitPhase(AppState.Phase.MAIN)
        compose.dismissUpdate()
        compose.settleAfterLogin()
        assertEquals(phone, AccountStore.current.phone)
        // two accounts now share that password: the password page opens the same picker
        Session.logout(); AppState.backToAuth()
        compose.click("使用密码登录")
        compose.type("手机号", phone); compose.type("密码", "abc12345")
        compose.click("登录")
        compose.waitText("选择账号")
        compose.click("北辰")
        compose.waitPhase(AppState.Phase.MAIN)
        compose.settleAfterLogin()
        assertEquals("北辰", AccountStore.current.nickname)
    }

    @Test fun sessionIsKeptAcrossRestartAndExpiryReturnsToLogin() {
        compose.passwordLogin("13800000002", "abc12345")
        // The user id is kept so the test can check that the restart restored the same session.
        val uid = Api.userId
        // a restart: the Application starts again over the stored session
        appRule.restart()
        // Recreating the scenario rebuilds the activity on top of the restarted application state.
        compose.activityRule.scenario.recreate()
        compose.waitText("晨风")
        compose.settleAfterLogin()
        assertEquals(AppState.Phase.MAIN, AppState.phase); assertEquals(uid, Api.userId)
        // a socket refused for its token (401) reconnects with a refreshed one
        Api.putSecure("auth.token", "stale")
        WsClient.connect()
        // The test waits until the socket is connected and the stored token has been replaced.
        compose.waitFor(what = "socket on a fresh token") { WsClient.connected && Api.token.let { it != null && it != "stale" } }
        // an access token the server no longer knows is refreshed once
        Api.putSecure("auth.token", "stale")
        Api.run({ com.privazo.app.data.ApiService.me() }) {}
        compose.waitFor { Api.token != "stale" }
        assertTrue(Api.loggedIn)
        // with the refresh token gone too, the session ends and the login page returns
        Api.putSecure("auth.token", "stale"); Api.putSecure("auth.refresh", "gone")
        Api.run({ com.privazo.app.data.ApiService.me() }) {}
        compose.waitPhase(AppState.Phase.AUTH)
        compose.waitToast("登录已过期，请重新登录")
        compose.waitText("欢迎来到 PrivaZo")
    }

    @Test fun planetHomeShowsAccountModulesPostsAndComingSoon() {
        compose.passwordLogin("13800000001", "abc12345")
        compose.waitText("星河")
        compose.waitText("星球快讯")
        compose.waitFor { com.privazo.app.data.PlanetStore.posts.isNotEmpty() && com.privazo.app.data.PlanetStore.modules.isNotEmpty() }
        // The name of the first module whose action is "toast", so that tapping it shows the
        // notice rather than a screen.
        val soon = com.privazo.app.data.PlanetStore.modules.first { it.action == "toast" }.name
        // This scrolls the home's scrollable container until the module's node is in view.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(soon))
        compose.click(soon)
        compose.waitText("功能开发中，敬请期待")
        compose.click("返回星球")
        compose.waitText("星球快讯")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(com.privazo.app.data.PlanetStore.posts.first().title))
        // the news module opens the news list, the header's beans the bean log
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("星球快讯"))
        compose.click("星球快讯"); compose.waitText("快讯"); compose.waitText("刷新")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("星豆"))
        compose.click("星豆"); compose.waitText("星豆明细")
        // a fetch that fails on the way back shows its error
        compose.settle()
        com.privazo.app.data.ApiConfig.baseUrl = "http://127.0.0.1:1"
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitToast("网络不可用，请检查网络后重试")
    }

    @Test fun qaProviderInjectsADeliveredSessionOnceAndDrivesTheUi() {
        compose.toLogin()
        // A real password login gives the tokens that are delivered through the provider.
        val r = com.privazo.app.data.ApiService.passwordLogin("13800000001", "abc12345")
        val uri = android.net.Uri.parse("content://com.privazo.app.debugqa")
        val extras = Bundle().apply { putString("token", r.accessToken); putString("refreshToken", r.refreshToken); putLong("userId", r.userId); putString("phone", "13800000001") }
        // The session is handed to the app by calling the provider's deliverQa method with the
        // tokens and the user in extras.
        compose.activity.contentResolver.call(uri, "deliverQa", null, extras)
        // consume applies the delivered session once, and a second call finds nothing to apply.
        assertTrue(DebugQa.consume(appRule.app))
        assertFalse(DebugQa.consume(appRule.app))
        assertEquals(r.userId, Api.userId)
        // the console's hooks: dump names the nodes, text and click act on them by id
        val dump = DebugQa.dumpTree(compose.activity)
        val phoneField = parentNode(dump, "手机号")
        DebugQa.setTextSemantics(compose.activity, phoneField, "13800000009")
        // The main looper is idled so the text change is applied before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        compose.waitText("13800000009")
        val pwdLink = parentNode(DebugQa.dumpTree(compose.activity), "使用密码登录")
        // clickSemantics reports the action it performed, along with the node id.
        assertEquals("sem-click:$pwdLink", DebugQa.clickSemantics(compose.activity, pwdLink))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        compose.waitText("手机号 + 密码登录")
        compose.onNodeWithText("使用手机号快捷登录").assertExists()
    }

    /** The id of the node that holds the one printing [text] (a field for its label, a button for its caption). */
    private fun parentNode(dump: String, text: String): Int {
        val lines = dump.lines()
        val at = lines.indexOfFirst { it.endsWith("\"$text\"") }
        // The indent is the count of leading whitespace characters.
        val indent = { l: String -> l.length - l.trimStart().length }
        val parent = lines.subList(0, at).last { indent(it) < indent(lines[at]) }
        return Regex("""node#(\d+)""").find(parent)!!.groupValues[1].toInt()
    }
}
