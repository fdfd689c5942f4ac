/*
 * Tests NetState, SettingsStore and PushBus. NetState keeps its values between calls, so
 * netStateTransitions is one ordered sequence in which each step relies on the state the previous
 * step left. The other two tests check plain functions against literal inputs.
 */
package com.privazo.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** NetState's transitions, the pay-password rule and push parsing. */
class RulesTest {
    @Test fun netStateTransitions() {
        // Turning the system network off and then on puts the test in the online state first.
        NetState.updateSystemNet(false); NetState.updateSystemNet(true)
        assertEquals(NetState.Net.ONLINE, NetState.net)
        NetState.onRequestFail(); assertEquals(NetState.Net.ONLINE, NetState.net)
        // One failure is expected to keep the state online, and the second failure in a row is
        // expected to turn it weak.
        NetState.onRequestFail(); assertEquals(NetState.Net.WEAK, NetState.net)
        assertEquals("当前网络较慢", NetState.barText)
        NetState.onRequestOk(); assertEquals(NetState.Net.ONLINE, NetState.net)
        NetState.onRequestFail(); NetState.onRequestFail(); NetState.onForegroundResume()
        assertEquals(NetState.Net.ONLINE, NetState.net)
        // While the system network is off, a successful request is expected not to bring the state
        // back online.
        NetState.updateSystemNet(false); NetState.onRequestOk()
        assertEquals(NetState.Net.OFFLINE, NetState.net)
        NetState.ws = NetState.Ws.CONNECTED
        // The banner is expected to be 2 while offline, even with a connected socket, 0 when
        // online and connected, and 1 while reconnecting.
        assertEquals(2, NetState.chatBannerState())
        NetState.updateSystemNet(true)
        assertEquals(0, NetState.chatBannerState())
        NetState.ws = NetState.Ws.RECONNECTING
        assertEquals(1, NetState.chatBannerState()); assertEquals(true, NetState.showBar)
        NetState.ws = NetState.Ws.CLOSED
    }

    @Test fun payPasswordRule() {
        assertEquals("支付密码必须是 6 位数字", SettingsStore.payPwdRuleError("12345"))
        assertEquals("支付密码必须是 6 位数字", SettingsStore.payPwdRuleError("12a456"))
        assertEquals("支付密码不能全部相同", SettingsStore.payPwdRuleError("777777"))
        // "901234" passes because the step from 9 to 0 breaks the run of consecutive digits.
        assertEquals("支付密码不能是连续数字", SettingsStore.payPwdRuleError("123456"))
        assertEquals("支付密码不能是连续数字", SettingsStore.payPwdRuleError("654321"))
        assertNull(SettingsStore.payPwdRuleError("901234"))
    }

    @Test fun pushParse() {
        val e = PushBus.parse("""{"cmd":"typing","data":{"conversationId":3}}""")!!
        assertEquals("typing", e.cmd); assertEquals(3L, e.data.long("conversationId"))
        // An array in data is expected to give an empty data object that is not null.
        assertNotNull(PushBus.parse("""{"cmd":"x","data":[1]}""")!!.data)
        assertEquals(0, PushBus.parse("""{"cmd":"x","data":[1]}""")!!.data.size)
        assertNull(PushBus.parse("""{"data":{}}"""))
        assertNull(PushBus.parse("not json"))
    }
}
