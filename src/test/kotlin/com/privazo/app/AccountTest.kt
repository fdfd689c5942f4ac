/*
 * Robolectric Compose tests for the account and security pages and the pay password, run against
 * the shared stub backend. Each test first registers users straight on the stub with registerUser
 * and stubCall. It then signs in through the real login page and walks to a page with open(). Each
 * step is checked through the toast text, visible text, AccountStore and Api state, or a direct
 * stub call whose failure shows a server-side effect. The rule chain restarts the app before
 * MainActivity launches. Every test uses its own phone numbers because the stub outlives a single
 * test.
 */
package com.privazo.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.AppState
import com.privazo.app.data.MomentStore
import com.privazo.app.data.QuickPhraseStore
import com.privazo.app.data.SettingsStore.PAY_LOCK_AFTER
import com.privazo.app.data.SettingsStore.PAY_LOCK_MINUTES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 22: account and security (counts, phone, password, real name, devices, switch, delete) and the pay password with its lock. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    private val appRule = AppRule()
    private val compose = appCompose()
    /**
     * appRules makes appRule the outer rule, so the app points at the stub and restarts before the
     * compose rule launches the activity.
     */
    @get:Rule val rules = appRules(appRule, compose)
    private val stub get() = appRule.stub

    /** Opens a page the way a user does: back to the 我的 tab, then through its entries. */
    private fun open(route: String) {
        var tries = 0
        // The loop presses back only while the 我的 tab is missing, and at most six times, because
        // tries is counted only after the emptiness check. A page without a way back therefore
        // fails at the click below rather than looping forever.
        while (compose.onAllNodesWithText("我的").fetchSemanticsNodes().isEmpty() && tries++ < 6) {
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle()
        }
        compose.click("我的")
        // The switch page is reached straight from 我的, not through 账号与安全.
        if (route == "me/switch") { compose.click("切换账号"); return }
        compose.click("账号与安全")
        // Routes missing from this map, such as "me/accounts", stop on the 账号与安全 page itself.
        val row = mapOf("me/realname" to "实名认证", "me/pwd" to "登录密码", "me/phone" to "手机号", "me/delete" to "注销账号", "me/paypwd" to "支付密码")[route]
        if (row != null) compose.click(row)
    }

    /**
     * Fails through waitUntil's timeout if a node containing the text is still present after 30 s.
     */
    private fun gone(text: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Puts an extra account (registered on its own phone) onto [phone] through the stub's change-phone call. */
    private fun moveTo(phone: String, token: String) {
        // Sends a change_phone code to the target phone, so the stub has a code to return from
        // smsCode on the next line.
        stubCall("POST", "/auth/sms/send", body = """{"phone":"$phone","scene":"change_phone"}""")
        // The extra account's token makes it take over the phone. Several accounts then share one
        // phone, which is what the switch page lists.
        stubCall("POST", "/user/phone/change", token, """{"newPhone":"$phone","code":"${stub.smsCode(phone)}"}""")
    }

    @Test fun countsDevicesRealNamePasswordAndPhone() {
        // The stub login inside registerUser counts as one device, so signing in through the UI
        // below makes "2 台".
        val (_, otherDeviceToken) = registerUser("13988090001", "安全甲")
        compose.passwordLogin("13988090001", "abc12345")
        open("me/accounts")
        compose.waitText("2 台"); compose.waitText("1 个账号")

        compose.click("登录设备")
        compose.waitText("本机")
        compose.click("下线"); compose.click("确认下线")
        compose.waitToast("已下线该设备")
        compose.waitText("已下线")
        // stubCall throws when the envelope code is not 0, so isFailure shows that the kicked
        // device's token no longer works.
        assertTrue(runCatching { stubCall("GET", "/user/me", otherDeviceToken) }.isFailure)

        open("me/realname")
        // Validation runs in order: an empty name first, then a badly formed ID number, then
        // success.
        compose.click("提交认证")
        compose.waitToast("请输入真实姓名")
        compose.type("真实姓名", "李四"); compose.type("身份证号", "1234")
        compose.click("提交认证")
        compose.waitToast("身份证号格式不正确")
        compose.type("身份证号", "11010119900307123X")
        compose.click("提交认证")
        compose.waitToast("已提交，审核中")
        compose.waitText("认证状态：已认证")

        open("me/pwd")
        // "新密码（" with the full-width bracket is given so the substring match in field() hits only
        // the new-password box and not "确认新密码".
        compose.type("原密码", "abc12345"); compose.type("新密码（", "newpass88"); compose.type("确认新密码", "newpass87")
        compose.click("确认修改")
        compose.waitToast("两次输入的密码不一致")
        compose.type("确认新密码", "newpass88")
        compose.click("确认修改")
        compose.waitToast("登录密码已修改")
        // This passes only if the stub accepts the new password, because stubCall throws on any
        // non-zero code.
        stubCall("POST", "/auth/password/login", body = """{"phone":"13988090001","password":"newpass88"}""")

        open("me/phone")
        compose.click("确认更换")
        compose.waitToast("请输入新手机号")
        compose.type("新手机号", "13988090002")
        compose.click("获取验证码")
        compose.waitToast("验证码已发送")
        compose.type("验证码", stub.smsCode("13988090002")!!)
        compose.click("确认更换")
        compose.waitToast("手机号已变更，已在其他设备上退出登录")
        // Polled rather than asserted at once, since the store's profile may update after the
        // toast.
        compose.waitFor(what = "new phone") { AccountStore.current.phone == "13988090002" }
    }

    @Test fun switchesToAnotherAccountAndBackRemovesOneAndAddsAnother() {
        val phone = "13988090011"
        // Three accounts end up on one phone: the first is registered there, and the second and
        // third are moved over by moveTo. Each keeps its own password.
        val (first, t1) = registerUser(phone, "甲号")
        stubCall("POST", "/user/quick-phrases", t1, """{"content":"甲的短语"}""")
        stubCall("POST", "/moments", t1, """{"content":"甲的动态"}""")
        val (second, t2) = registerUser("13988090012", "乙号", "xyz12345"); moveTo(phone, t2)
        val (_, t3) = registerUser("13988090013", "丙号", "qwe12345"); moveTo(phone, t3)
        compose.passwordLogin(phone, "abc12345")
        // A password login on the shared phone lands on the first account.
        assertEquals(first, Api.userId)
        // The first account's phrases and moments are loaded here, so the switch can be shown to
        // clear them.
        QuickPhraseStore.load(); MomentStore.open()
        compose.waitFor(what = "phrases and moments") { QuickPhraseStore.all().isNotEmpty() && MomentStore.moments.isNotEmpty() }

        open("me/switch")
        compose.click("乙号")
        compose.type("「乙号」的登录密码", "wrong123"); compose.click("确认切换")
        compose.waitToast("密码错误")
        compose.type("「乙号」的登录密码", "xyz12345"); compose.click("确认切换")
        compose.waitToast("已切换到「乙号」")
        compose.waitFor(what = "second account") { Api.userId == second && AccountStore.current.nickname == "乙号" }
        // Per-account stores are empty after the switch, so nothing from the previous account is
        // still shown.
        assertTrue(QuickPhraseStore.all().isEmpty() && MomentStore.moments.isEmpty())
        // Entering main again after a switch shows the update dialog again.
        compose.dismissUpdate()

        open("me/switch")
        compose.click("甲号")
        compose.type("「甲号」的登录密码", "abc12345"); compose.click("确认切换")
        compose.waitFor(what = "first account") { Api.userId == first && AccountStore.current.nickname == "甲号" }
        compose.dismissUpdate()

        open("me/switch")
        compose.click("丙号"); compose.click("移除该账号"); compose.click("移除")
        compose.waitToast("已退出账号「丙号」")
        gone("丙号")
        compose.waitText("乙号")

        // Signing in with another account goes back to AUTH. The expiry toast is not shown, which
        // marks this as a chosen sign-out rather than an expired session.
        compose.click("登录其他账号")
        compose.waitPhase(AppState.Phase.AUTH)
        assertTrue(!AccountStore.loggedIn)
        compose.waitText("欢迎来到 PrivaZo")
        assertTrue(lastToast() != "登录已过期，请重新登录")
    }

    @Test fun deletingTheAccountLandsOnTheLoginPage() {
        registerUser("13988090021", "将注销")
        compose.passwordLogin("13988090021", "abc12345")
        open("me/delete")
        compose.click("申请注销")
        compose.waitToast("请选择注销原因")
        // The label includes the radio glyph because onAllNodesWithText matches the whole text by
        // default.
        compose.click("○ 不再使用")
        compose.click("申请注销")
        compose.waitToast("请先阅读并同意注销须知")
        compose.click("☐ 我已阅读并同意以上注销须知")
        compose.click("申请注销"); compose.click("确认注销")
        compose.waitPhase(AppState.Phase.AUTH)
        compose.waitText("欢迎来到 PrivaZo")
        assertTrue(!AccountStore.loggedIn)
        // The login fails once the account is deleted on the stub.
        assertTrue(runCatching { stubCall("POST", "/auth/password/login", body = """{"phone":"13988090021","password":"abc12345"}""") }.isFailure)
    }

    @Test fun payPasswordIsSetChangedAndVerifiedAndWeakOnesAreRefused() {
        val (_, token) = registerUser("13988090031", "付甲")
        compose.passwordLogin("13988090031", "abc12345")
        open("me/paypwd")
        compose.waitText("尚未设置支付密码")
        // Weak passwords are refused one rule at a time: a consecutive run is refused first, then
        // six equal digits, and then a mixed code is accepted.
        compose.type("支付密码（6 位数字）", "123456"); compose.type("确认支付密码", "123456")
        compose.click("设置支付密码")
        compose.waitToast("支付密码不能是连续数字")
        compose.type("支付密码（6 位数字）", "111111"); compose.type("确认支付密码", "111111")
        compose.click("设置支付密码")
        compose.waitToast("支付密码不能全部相同")
        compose.type("支付密码（6 位数字）", "135790"); compose.type("确认支付密码", "135790")
        compose.click("设置支付密码")
        compose.waitToast("支付密码已设置")

        compose.type("原支付密码", "135790"); compose.type("新支付密码（", "246802"); compose.type("确认新支付密码", "246802")
        compose.click("修改支付密码")
        compose.waitToast("支付密码已修改")
        // Verifying straight on the stub shows that the changed password reached the server.
        stubCall("POST", "/beans/pay-password/verify", token, """{"password":"246802"}""")

        compose.click("验证支付密码")
        compose.type("请输入支付密码", "246802"); compose.click("验证")
        compose.waitToast("支付密码验证通过")
        gone("请输入支付密码")
    }

    @Test fun wrongPayPasswordsLockItAfterTheLimitAndASuccessResetsTheCount() {
        val (_, token) = registerUser("13988090041", "付乙")
        // The pay password is set on the stub before login, so the page opens with one already in
        // place.
        stubCall("POST", "/beans/pay-password", token, """{"password":"135790"}""")
        compose.passwordLogin("13988090041", "abc12345")
        open("me/paypwd")
        compose.click("验证支付密码")
        fun verify(pwd: String) { compose.type("请输入支付密码", pwd); compose.click("验证") }
        // Stays one short of the limit. With a limit of 5, i runs 1 to 4 and the toasts report 4,
        // 3, 2, 1 tries left, with no lock.
        for (i in 1 until PAY_LOCK_AFTER) { verify("000000"); compose.waitToast("支付密码错误，还可尝试 ${PAY_LOCK_AFTER - i} 次") }
        // A correct password here resets the count. The second round proves this by starting again
        // at PAY_LOCK_AFTER - 1 remaining.
        verify("135790")
        compose.waitToast("支付密码验证通过")

        compose.click("验证支付密码")
        for (i in 1 until PAY_LOCK_AFTER) { verify("000000"); compose.waitToast("支付密码错误，还可尝试 ${PAY_LOCK_AFTER - i} 次") }
        // This wrong password is the PAY_LOCK_AFTER-th in a row, and it triggers the lock.
        verify("000000")
        compose.waitToast("支付密码错误次数过多，已锁定 $PAY_LOCK_MINUTES 分钟")
        // While the lock is on, even the right password is refused.
        verify("135790")
        compose.waitToast("支付密码已锁定，请 $PAY_LOCK_MINUTES 分钟后再试")
        compose.click("取消")
        // The lock also blocks changing the pay password, even with the correct old one.
        compose.type("原支付密码", "135790"); compose.type("新支付密码（", "246802"); compose.type("确认新支付密码", "246802")
        compose.click("修改支付密码")
        compose.waitToast("支付密码已锁定，请 $PAY_LOCK_MINUTES 分钟后再试")
    }
}
