/*
 * Robolectric Compose tests for the chat list, an open conversation, its settings page and the
 * connection banner, run against the shared stub. Friends, messages and blocks are created
 * straight on the stub with friends, say and stubCall. The test then signs in through the UI and
 * checks three things: visible text, ConversationStore state, and the stub's own view of the
 * conversation through serverConv. Robolectric shadows answer the picture picker, supply a last
 * known location and switch the network off and on. A raw OkHttp WebSocket acts as the other party
 * for live typing and replies. Each test uses its own phone numbers, or random suffixes on shared
 * accounts, because the stub is shared by all tests in the run.
 */
package com.privazo.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privazo.app.data.Api
import com.privazo.app.data.ApiConfig
import com.privazo.app.data.ConversationStore
import com.privazo.app.data.WsClient
import com.privazo.app.data.arrItems
import com.privazo.app.data.bool
import com.privazo.app.data.long
import com.privazo.app.data.obj
import com.privazo.app.data.str
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 6, 7, 8 and 28: the chat list, a conversation, its settings and the connection banner. */
@RunWith(AndroidJUnit4::class)
class ChatTest {
    private val appRule = AppRule()
    private val compose = appCompose()
    /**
     * The outer AppRule resets the app against the stub before the compose rule launches
     * MainActivity.
     */
    @get:Rule val rules = appRules(appRule, compose)
    private val stub get() = appRule.stub

    /** Two new users made friends through the stub; returns both (id, token) and their conversation. */
    private fun friends(p1: String, n1: String, p2: String, n2: String): Triple<Pair<Long, String>, Pair<Long, String>, Long> {
        val a = registerUser(p1, n1); val b = registerUser(p2, n2)
        stubCall("POST", "/friends/requests", a.second, """{"toId":${b.first}}""")
        val conv = stubCall("POST", "/friends/requests", b.second, """{"toId":${a.first}}""").long("conversationId")!!
        return Triple(a, b, conv)
    }

    /**
     * Sends a type 1 message as the given user. The text goes into the JSON unescaped, so callers
     * pass text without quotes or backslashes.
     */
    private fun say(token: String, conv: Long, text: String) =
        stubCall("POST", "/messages", token, """{"conversationId":$conv,"type":1,"content":"$text"}""")

    /** The signed-in user's conversation [id] as the stub lists it (null when hidden). */
    private fun serverConv(id: Long): JsonElement? = arrItems(stubCall("GET", "/conversations", Api.token)).firstOrNull { it.long("conversationId") == id }

    /** Answers the app's pending picture request with a small file, as the system picker would. */
    private fun pickPicture() {
        // Writes a few fixed bytes to a temp .png file so the upload has real content.
        val f = File.createTempFile("pic", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        // Takes the activity the app started for a result. This needs the click that opened the
        // picker to come just before the call.
        val req = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        compose.waitForIdle()
    }

    /**
     * "星球快讯" is the sign that the chat list has rendered.
     */
    private fun openChats() { compose.click("消息"); compose.waitText("星球快讯") }

    @Test fun chatListShowsUnreadPinsMutesDeletesAndOpens() {
        val (me, b, convB) = friends("13955050001", "列表甲", "13955050002", "列表乙")
        val c = registerUser("13955050003", "列表丙")
        // The third friend is made inline, because the first user already exists and friends()
        // would register it again.
        stubCall("POST", "/friends/requests", me.second, """{"toId":${c.first}}""")
        val convC = stubCall("POST", "/friends/requests", c.second, """{"toId":${me.first}}""").long("conversationId")!!
        // This leaves 乙 with 2 unread and 丙 with 1, which gives the total "消息(3)" below.
        say(b.second, convB, "乙的第一句"); say(b.second, convB, "乙的第二句"); say(c.second, convC, "丙来打招呼")
        compose.passwordLogin("13955050001", "abc12345")
        openChats()
        compose.waitText("乙的第二句")
        compose.waitText("消息(3)")
        compose.onNode(hasText("列表乙") and hasText("2")).assertExists()
        // newest first, until 乙 is pinned
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // 丙 spoke last, so its row sits higher, with a smaller top, until 乙 is pinned.
        assertTrue(top("列表丙") < top("列表乙"))
        compose.onNodeWithText("列表乙").performTouchInput { longClick() }
        compose.click("置顶")
        compose.waitFor(what = "pinned on the stub") { serverConv(convB).bool("pinned") == true }
        assertTrue(top("列表乙") < top("列表丙"))
        // the console's tap held past the long-press timeout opens the same menu
        val row = compose.onNodeWithText("列表乙").fetchSemanticsNode().boundsInWindow.center
        // Presses at the row centre for 800 ms through DebugQa.tapPoint. The looper idles to
        // deliver the down event, the compose clock moves past the long-press timeout, and another
        // 800 ms of looper time delivers the release.
        DebugQa.tapPoint(compose.activity.window.decorView, row.x, row.y, 800)
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(600)  // the long-press timeout runs on the compose clock here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // The menu on a pinned row offers "取消置顶", which shows the held tap opened the same menu.
        compose.waitText("取消置顶")
        // muted: no count on the row and out of the total
        compose.onNodeWithText("列表丙").performTouchInput { longClick() }
        compose.click("免打扰")
        // A muted conversation leaves the total, so 3 - 1 = 2.
        compose.waitText("消息(2)")
        compose.onNode(hasText("列表丙") and hasText("1")).assertDoesNotExist()
        compose.waitFor(what = "muted on the stub") { serverConv(convC).bool("muted") == true }
        compose.onNodeWithText("列表丙").performTouchInput { longClick() }
        // The first click picks the menu item and the second confirms.
        compose.click("删除"); compose.click("删除")
        compose.waitToast("已删除")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("列表丙")).fetchSemanticsNodes().isEmpty() }
        // The deleted conversation is gone from the stub's list as well as from the screen.
        assertEquals(null, serverConv(convC))
        // opening reads it; back on the list nothing is unread
        compose.click("列表乙")
        compose.waitText("乙的第一句")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitText("星球快讯")
        compose.waitFor(what = "read") { ConversationStore.totalUnread == 0 }
        // With nothing unread, the tab shows no "消息(" count at all.
        assertTrue(compose.onAllNodes(hasText("消息(", substring = true)).fetchSemanticsNodes().isEmpty())
        // entries: the menu, and the news
        compose.onNodeWithContentDescription("更多").performClick()
        compose.waitText("发起群聊"); compose.waitText("添加朋友"); compose.waitText("扫一扫")
        compose.click("星球快讯")
        compose.waitText("刷新")
    }

    @Test fun conversationSendsTextPhraseImageLocationAndGetsALiveReply() {
        // The last six digits of nanoTime make these texts unique across runs on the two shared
        // accounts.
        val nonce = System.nanoTime().toString().takeLast(6)
        // Both accounts must already exist on the stub with a direct conversation between them.
        // Otherwise the login or first() throws.
        val wind = stubCall("POST", "/auth/password/login", body = """{"phone":"13800000002","password":"abc12345"}""").str("accessToken")!!
        val star = stubCall("POST", "/auth/password/login", body = """{"phone":"13800000001","password":"abc12345"}""").obj("user").long("id")
        val conv = arrItems(stubCall("GET", "/conversations", wind)).first { it.long("type") == 1L && it.obj("target").long("id") == star }.long("conversationId")!!
        (1..32).forEach { say(wind, conv, "历史$it-$nonce") }
        compose.passwordLogin("13800000001", "abc12345")
        openChats()
        compose.waitFor(what = "conversation listed") { ConversationStore.get(conv) != null }
        // The row title is read from the store, so the test does not depend on how titles are
        // built.
        compose.click(ConversationStore.get(conv)!!.title)
        compose.waitText("历史32-$nonce")
        // earlier messages
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("查看更早的消息"))
        compose.click("查看更早的消息")
        compose.waitFor(what = "earlier page") { ConversationStore.messages(conv).any { it.text == "历史1-$nonce" } }
        // A message counts as acknowledged once the server has given it a msgId.
        val acked = { t: String -> ConversationStore.messages(conv).any { it.text == t && it.msgId.isNotBlank() } }
        // an empty text sends nothing; a text goes out and is acknowledged
        val before = ConversationStore.messages(conv).size
        compose.click("发送")
        assertEquals(before, ConversationStore.messages(conv).size)
        compose.type("输入消息", "晚上好$nonce"); compose.click("发送")
        compose.waitFor(what = "text acked") { acked("晚上好$nonce") }
        // a quick phrase from the bar
        compose.waitFor(what = "phrases") { com.privazo.app.data.QuickPhraseStore.bar().isNotEmpty() }
        val phrase = com.privazo.app.data.QuickPhraseStore.bar().first()
        compose.click(phrase)
        compose.waitFor(what = "phrase acked") { acked(phrase) }
        // an image, uploaded then sent
        compose.click("图片"); pickPicture()
        compose.waitFor(what = "image acked") { ConversationStore.messages(conv).any { it.type == 2 && it.mediaUrl.isNotBlank() && it.msgId.isNotBlank() } }
        // the device's last known location
        shadowOf(appRule.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = appRule.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.5; longitude = 114.3 })
        compose.click("位置")
        compose.waitFor(what = "location acked") { ConversationStore.messages(conv).any { it.type == 6 && it.latitude == 30.5 && it.msgId.isNotBlank() } }
        // 晨风 over the WebSocket: typing, then a reply that arrives live and is read at once
        val open = CountDownLatch(1)
        val ws = OkHttpClient().newWebSocket(Request.Builder().url(stub.wsUrl + "?token=$wind&deviceId=x").build(),
            object : WebSocketListener() { override fun onOpen(webSocket: WebSocket, response: Response) = open.countDown() })
        // The test waits up to 10 s for the socket to open, so frames are not sent before the
        // connection exists.
        assertTrue(open.await(10, TimeUnit.SECONDS))
        ws.send("""{"cmd":"typing","seq":1,"data":{"conversationId":$conv}}""")
        compose.waitText("对方正在输入…")
        // Sent over the socket as 晨风, so it reaches the app live rather than through a reload.
        ws.send("""{"cmd":"message.send","seq":2,"data":{"conversationId":$conv,"clientMsgId":"t7-$nonce","type":1,"content":"回复$nonce"}}""")
        compose.waitText("回复$nonce")
        // With the conversation open, the reply is marked read both in the store and on the stub.
        compose.waitFor(what = "read") { ConversationStore.get(conv)?.unread == 0 && serverConv(conv).long("unread") == 0L }
        ws.close(1000, null)
        // the message menu: recall mine, collect and delete theirs
        compose.click("晚上好$nonce"); compose.click("撤回")
        compose.waitText("你撤回了一条消息")
        compose.click("回复$nonce"); compose.click("收藏")
        compose.waitToast("已收藏")
        compose.click("回复$nonce"); compose.click("删除")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("回复$nonce")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun chatSettingsPinMuteBackgroundReportClearAndDelete() {
        val (_, b, conv) = friends("13955050011", "设置甲", "13955050012", "设置乙")
        say(b.second, conv, "设置乙来了")
        compose.passwordLogin("13955050011", "abc12345")
        openChats()
        compose.click("设置乙")
        compose.waitText("设置乙来了")
        compose.onNodeWithContentDescription("聊天设置").performClick()
        compose.click("置顶聊天")
        // The check covers both the stub and the local store, so the change is known to have
        // reached both.
        compose.waitFor(what = "pinned") { serverConv(conv).bool("pinned") == true && ConversationStore.get(conv)?.pinned == true }
        compose.click("消息免打扰")
        compose.waitFor(what = "muted") { serverConv(conv).bool("muted") == true && ConversationStore.get(conv)?.muted == true }
        compose.click("设置聊天背景"); pickPicture()
        compose.waitToast("已设置聊天背景")
        compose.waitFor(what = "background") { serverConv(conv).str("background").orEmpty().isNotBlank() }
        compose.click("恢复默认背景")
        compose.waitToast("已恢复默认背景")
        // A cleared background is the empty string on both sides.
        compose.waitFor(what = "background cleared") { serverConv(conv).str("background") == "" && ConversationStore.get(conv)?.background == "" }
        compose.click("投诉")
        compose.click("诈骗")
        compose.click("提交举报")
        compose.waitToast("举报已提交")
        // Reads the stub's reports under its hub lock, since the stub's own threads write to it.
        synchronized(stub.hub) { assertTrue(stub.hub.reports.any { it.long("targetId") == conv && it.str("reason") == "诈骗" && it.long("targetType") == 2L }) }
        compose.click("清空聊天记录"); compose.click("清空")
        compose.waitToast("聊天记录已清空")
        // Clearing empties the local messages and also drops the conversation from the stub's
        // list.
        assertTrue(ConversationStore.messages(conv).isEmpty())
        assertEquals(null, serverConv(conv))
        compose.waitText("设置乙")
        compose.click("删除聊天"); compose.click("删除")
        compose.waitToast("已删除")
        compose.waitText("输入消息")
    }

    @Test fun bannerShowsOfflineAndReconnectingAndQueuedAndFailedMessagesGoOut() {
        val (me, b, conv) = friends("13955050021", "网络甲", "13955050022", "网络乙")
        say(b.second, conv, "网络乙在线")
        compose.passwordLogin("13955050021", "abc12345")
        openChats()
        compose.click("网络乙")
        compose.waitFor(what = "ws connected") { WsClient.connected }
        compose.onNodeWithText("网络连接已断开，请检查网络").assertDoesNotExist()
        compose.onNodeWithText("连接中断，正在重新连接…").assertDoesNotExist()
        val app = appRule.app
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork!!
        // The finally block restores wsUrl, so later tests reach the stub even if an assertion
        // here fails.
        try {
            // the network goes away and the socket with it
            shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance())
            shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
            compose.waitText("网络连接已断开，请检查网络")
            // Points reconnects at port 1, so the socket cannot come back while the host network
            // is up again.
            ApiConfig.wsUrl = "ws://127.0.0.1:1/ws"
            // Closes the server side of this user's sockets with code 1001, under the hub lock.
            synchronized(stub.hub) { stub.hub.conns.filter { it.userId == me.first }.forEach { it.ws.close(1001, "gone") } }
            compose.waitFor(what = "ws down") { !WsClient.connected }
            compose.type("输入消息", "离线时写的"); compose.click("发送")
            compose.type("输入消息", "离线时写的第二句"); compose.click("发送")
            compose.waitText("发送中…")
            // Both texts sent while offline wait in the outbox.
            assertEquals(2, ConversationStore.outboxCount)
            // the network returns before the server can be reached again: the resend fails and both stay queued
            hostNetworkUp(app)
            compose.waitText("连接中断，正在重新连接…")
            assertEquals(2, ConversationStore.outboxCount)
        } finally { ApiConfig.wsUrl = stub.wsUrl }
        // After wsUrl is restored, the app is given up to 40 s to reconnect.
        compose.waitFor(40_000, "reconnected") { WsClient.connected }
        // Counted from the other user's view on the stub, so both queued messages really arrived.
        compose.waitFor(what = "resent") {
            arrItems(stubCall("GET", "/conversations/$conv/messages", b.second)).count { it.str("content").orEmpty().startsWith("离线时写的") } == 2
        }
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("发送中…")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("连接中断，正在重新连接…").assertDoesNotExist()
        assertEquals(0, ConversationStore.outboxCount)
        // a message the server refuses is marked failed, and a retry sends it again
        stubCall("POST", "/friends/blacklist", b.second, """{"targetId":${me.first}}""")
        compose.type("输入消息", "被拒的这句"); compose.click("发送")
        compose.waitText("发送失败，点此重试")
        // The block is lifted first, so the retry from the message menu succeeds and gets a msgId.
        stubCall("DELETE", "/friends/blacklist/${me.first}", b.second)
        compose.click("发送失败，点此重试"); compose.click("重试")
        compose.waitFor(what = "retried") { ConversationStore.messages(conv).any { it.text == "被拒的这句" && it.msgId.isNotBlank() } }
        compose.onNodeWithText("发送失败，点此重试").assertDoesNotExist()
    }
}
