/*
 * Drives the contacts screens end to end under Robolectric with the Compose test rule. Each test
 * registers fresh users on the stub backend, then builds the server state it needs through direct
 * stubCall requests: friendships, requests, blacklist entries or groups. Only after that does it
 * log in through the UI, so the app loads that state on its first sync. The helpers user, ask and
 * befriend set up data before login; login, tap, back and gone then drive and observe the screens,
 * while FriendStore and ConversationStore are checked directly. Each test uses its own block of
 * phone numbers.
 */
package com.privazo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privazo.app.data.ConversationStore
import com.privazo.app.data.FriendStore
import com.privazo.app.data.long
import com.privazo.app.data.str
import com.privazo.app.ui.components.QrContent
import com.privazo.app.ui.components.QrUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 9-15: contacts, requests, add friend, friend detail, blacklist, groups, scan. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsTest {
    private val appRule = AppRule()
    private val compose = appCompose()
    @get:Rule val rules = appRules(appRule, compose)

    /**
     * Holds a registered user's server id, auth token, star number read back from the server,
     * login phone and nickname.
     */
    private class U(val id: Long, val token: String, val star: String, val phone: String, val nick: String)

    private fun user(n: Int, nick: String): U {
        // %05d pads n to five digits, so 9001 gives 13760009001 and 10001 gives 13760010001, both
        // eleven digits.
        val phone = "137600%05d".format(n)
        val (id, token) = registerUser(phone, nick)
        // The star number comes from /user/me, called with the new token; the `!!` fails the test
        // during setup if the field is absent.
        return U(id, token, stubCall("GET", "/user/me", token).str("starNo")!!, phone, nick)
    }

    /** [from] asks [to]; returns the request id. */
    private fun ask(from: U, to: U, msg: String = "hi") =
        stubCall("POST", "/friends/requests", from.token, """{"toId":${to.id},"message":"$msg"}""").long("requestId")

    private fun befriend(a: U, b: U) {
        // The accept is sent with b's token because the request was addressed to b.
        stubCall("POST", "/friends/requests/${ask(a, b)}/handle", b.token, """{"action":"accept"}""")
    }

    /**
     * Every user signs in with abc12345, so registerUser must have set that password; each test
     * then starts on the 通讯录 tab.
     */
    private fun login(u: U) { compose.passwordLogin(u.phone, "abc12345"); compose.click("通讯录") }

    /** Clicks the first node showing exactly [text], scrolled into view when it sits in a scrolled column. */
    private fun tap(text: String) {
        // Waiting first means a missing label fails with the whole semantics tree in the message
        // instead of a bare node-not-found error.
        try { compose.waitText(text) } catch (e: Throwable) { throw AssertionError("no \"$text\" in\n" + DebugQa.dumpTree(compose.activity), e) }
        // The same text can sit in several nodes, and only the first one found is clicked.
        val node = compose.onAllNodesWithText(text).onFirst()
        // performScrollTo throws when the node has no scrollable parent; runCatching ignores that,
        // so nodes outside scrolled columns are still clicked.
        runCatching { node.performScrollTo() }
        node.performClick(); compose.waitForIdle()
    }

    /**
     * Goes through the activity's OnBackPressedDispatcher, the same path the system back key
     * takes.
     */
    private fun back() { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }

    /**
     * Waits up to 30 s until no node contains the text as a substring, so a longer label holding
     * the text also keeps the wait going.
     */
    private fun gone(text: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /**
     * Two accepted friends and one incoming request exist before login, so the list shows letter
     * headers for the two friends and a pending-request badge of 1.
     */
    @Test fun contactsGroupFriendsByLetterSearchAndOpenEntries() {
        val me = user(9001, "Avery9")
        befriend(me, user(9002, "Bruno9")); befriend(me, user(9003, "Cora9"))
        ask(user(9004, "Dana9"), me)
        login(me)
        compose.waitText("Bruno9"); compose.waitText("Cora9")
        compose.onNodeWithText("B").assertExists(); compose.onNodeWithText("C").assertExists()
        compose.onNodeWithText("1").assertExists()   // one pending request
        compose.waitText("共 2 位好友")
        // The lower-case query still matches the friend whose nickname starts with a capital
        // letter, while the other friend must drop out of the list.
        compose.type("搜索好友", "cora")
        gone("Bruno9"); compose.waitText("Cora9")
        // A search also offers a row for finding new people with the same query, which opens the
        // add-friend screen with the query filled in.
        tap("查找新朋友：cora")
        compose.waitText("添加朋友"); compose.onNodeWithText("cora").assertExists()
        // The search is cleared before the next entries are opened so the full list and its fixed
        // rows are back.
        back(); compose.type("搜索好友", "")
        tap("新的朋友"); compose.waitText("Dana9"); back()
        // A new user has no groups and an empty blacklist, so both screens show their empty-state
        // text.
        tap("群聊"); compose.waitText("还没有加入群聊"); back()
        tap("黑名单"); compose.waitText("黑名单为空"); back()
        tap("Cora9"); compose.waitText("详细资料")
    }

    /**
     * One request is on the server before login; the second is sent while the requests screen is
     * open, so that screen must pick it up without being reopened.
     */
    @Test fun requestsAreAcceptedAndRejected() {
        val me = user(10001, "Eli10"); val b = user(10002, "Finn10"); val c = user(10003, "Gail10")
        ask(b, me, "from finn")
        login(me)
        tap("新的朋友")
        compose.waitText("from finn")
        tap("接受")
        compose.waitToast("已添加 Finn10")
        compose.waitText("已添加")
        // Accepting adds the sender to FriendStore as well as showing the toast and the 已添加 label.
        assertTrue(FriendStore.find(b.id) != null)
        ask(c, me, "from gail")
        compose.waitText("from gail")
        tap("拒绝")
        compose.waitToast("已拒绝")
        // Rejecting leaves no FriendStore entry for the sender.
        assertEquals(null, FriendStore.find(c.id))
    }

    @Test fun addFriendSearchesAndAppliesPendingOrAtOnce() {
        val me = user(11001, "Hana11"); val b = user(11002, "Ivo11"); val c = user(11003, "Jude11")
        // c turns off friend verification before login, so applying to c makes a friend at once,
        // while b's request stays pending.
        stubCall("POST", "/user/friend-verify", c.token, """{"enabled":false}""")
        login(me)
        tap("添加朋友")
        // An empty search is refused with a toast and no lookup.
        tap("搜索"); compose.waitToast("请输入星号或昵称")
        compose.type("星号 / 昵称", b.star); tap("搜索")
        tap("Ivo11")
        compose.type("验证消息", "hello ivo"); tap("发送申请")
        compose.waitToast("已发送好友申请，等待对方验证")
        // Reads b's incoming requests from the server and takes the first "message" value from the
        // JSON text, checking the verification message arrived unchanged.
        assertEquals("hello ivo", stubCall("GET", "/friends/requests", b.token).toString().let { Regex("\"message\":\"([^\"]*)\"").find(it)!!.groupValues[1] })
        compose.type("星号 / 昵称", c.star); tap("搜索")
        tap("Jude11"); tap("发送申请")
        compose.waitToast("已添加为好友")
        // The server's conversation id for the pair is looked up so the wait can check that the
        // app opened exactly that chat and stored c as a friend.
        val cid = stubCall("GET", "/user/${c.id}/detail", me.token).long("conversationId")!!
        compose.waitFor(what = "conversation $cid open") { ConversationStore.activeConvId == cid && FriendStore.find(c.id) != null }
    }

    @Test fun friendDetailRemarkPatMessageMomentsBlockAndDelete() {
        val me = user(12001, "Kai12"); val b = user(12002, "Lena12")
        befriend(me, b)
        // The moment is posted before login so the friend detail page can show it.
        stubCall("POST", "/moments", b.token, """{"content":"lena moment"}""")
        login(me)
        tap("Lena12")
        compose.waitText("星号：${b.star}"); compose.waitText("lena moment")
        tap("设置备注"); compose.type("备注名", "Buddy"); tap("保存")
        // After a remark is saved, the detail page still shows the original nickname on its own
        // line.
        compose.waitToast("备注已保存"); compose.waitText("昵称：Lena12")
        tap("拍一拍")
        // The pat toast text is not fixed, so only its 拍了拍 fragment is checked.
        compose.waitFor(what = "pat toast") { lastToast()?.contains("拍了拍") == true }
        tap("发消息")
        val cid = stubCall("GET", "/user/${b.id}/detail", me.token).long("conversationId")!!
        compose.waitFor(what = "conversation $cid open") { ConversationStore.activeConvId == cid }
        back()
        tap("加入黑名单"); tap("加入")
        compose.waitToast("已加入黑名单"); compose.waitText("移出黑名单")
        assertTrue(FriendStore.blocked.any { it.id == b.id })
        tap("删除好友"); tap("删除")
        compose.waitToast("已删除好友")
        // Polled rather than asserted, so a store update that lands after the toast is still seen.
        compose.waitFor { FriendStore.find(b.id) == null }
    }

    @Test fun blacklistListsAndUnblocks() {
        val me = user(13001, "Mia13"); val b = user(13002, "Nico13")
        // The block is made on the server before login, so the blacklist screen has to load it.
        stubCall("POST", "/friends/blacklist", me.token, """{"targetId":${b.id}}""")
        login(me)
        tap("黑名单")
        compose.waitText("Nico13")
        tap("移出")
        compose.waitToast("已移出黑名单")
        compose.waitText("黑名单为空")
    }

    /** The chat list's new-group entry (in a build without the chat list: the stand-in chats tab). */
    private fun openCreateGroup() { tap("消息"); compose.onNodeWithContentDescription("更多").performClick(); tap("发起群聊") }

    @Test fun groupsCreateAndManageFromGroupInfo() {
        val me = user(14001, "Omar14"); val b = user(14002, "Pia14"); val c = user(14003, "Quin14")
        befriend(me, b); befriend(me, c)
        // c owns Club14 with me as the only other member, so member count 2 and the quit path for
        // a non-owner are tested first.
        stubCall("POST", "/groups", c.token, """{"name":"Club14","memberIds":[${me.id}]}""")
        login(me)
        // a member quits someone else's group
        tap("群聊"); compose.waitText("Club14"); tap("群资料")
        compose.waitText("群聊信息（2）")
        tap("退出群聊"); tap("退出"); compose.waitToast("已退出群聊")
        // After quitting, the group must leave the group list.
        gone("Club14")
        back()
        // create one of mine
        openCreateGroup()
        // The create button's label counts the selected friends, 1 here.
        compose.type("群名称", "Team14"); tap("Pia14"); tap("创建(1)")
        compose.waitToast("群聊已创建")
        // The check looks for a conversation of type 2 carrying the new title.
        compose.waitFor { ConversationStore.conversations().any { it.type == 2 && it.title == "Team14" } }
        back()
        // The remark is set on the server after the group exists; the member list must show it in
        // place of the nickname.
        stubCall("PUT", "/friends/${b.id}", me.token, """{"remark":"皮娅备注"}""")
        compose.click("通讯录"); tap("群聊"); compose.waitText("Team14"); tap("群资料")
        compose.waitText("群聊信息（2）")
        compose.waitText("皮娅备注")
        tap("添加成员"); tap("Quin14"); tap("邀请")
        // Inviting the third friend raises the header count from 2 to 3; removing a member brings
        // it back to 2.
        compose.waitToast("已邀请 1 人入群"); compose.waitText("群聊信息（3）")
        tap("移出"); compose.waitText("群聊信息（2）")
        tap("群公告"); compose.type("群公告内容", "meet at 8"); tap("发布")
        compose.waitToast("群公告已更新"); compose.waitText("meet at 8")
        tap("群名称"); compose.type("群名称", "Team14b"); tap("保存")
        compose.waitToast("群名称已修改"); compose.waitText("Team14b")
        tap("我在本群的昵称"); compose.type("群昵称", "Boss"); tap("保存")
        compose.waitToast("群昵称已保存"); compose.waitText("Boss")
        // The scan-to-join switch starts on, so one tap turns it off.
        tap("允许扫码入群"); compose.waitToast("已关闭扫码入群"); compose.waitText("已关闭")
        tap("群二维码"); compose.onNode(hasContentDescription("二维码")).assertExists(); tap("关闭")
        tap("全员禁言"); compose.waitToast("已开启全员禁言")
        // The group notice produces a toast starting with the sender's nickname and a full-width
        // colon.
        tap("群通知"); compose.waitFor { lastToast()?.contains("Omar14：") == true }
        tap("投诉该群"); tap("○ 垃圾广告"); tap("提交")
        compose.waitToast("已提交投诉，我们会尽快处理")
        tap("解散群聊"); tap("解散")
        compose.waitToast("群聊已解散")
        // The list is empty again because the other group was already quit.
        compose.waitText("还没有加入群聊")
    }

    /** Opens the scanner from contacts and answers its album request with a QR picture of [content]. */
    private fun scanPicture(content: String) {
        tap("扫一扫")
        // only the album request this scan makes is answered, not one left by an earlier screen
        while (shadowOf(compose.activity).nextStartedActivityForResult != null) Unit
        tap("相册")
        // The QR bitmap is written to a temp PNG that serves as the picked album picture;
        // QrUtil.bitmap may return null, which `!!` turns into a test failure.
        val file = File.createTempFile("scan", ".png").apply {
            outputStream().use { QrUtil.bitmap(content)!!.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The album request may start only after the click's effects run, so it is waited for and
        // not read at once.
        compose.waitFor(what = "album request") { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val req = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // Answers the picker with the file's Uri, as a gallery app would.
        shadowOf(compose.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test fun scanPicturesOpenUserGroupNumberLinkAndText() {
        val me = user(15001, "Rita15"); val owner = user(15002, "Sam15"); val f = user(15003, "Tess15")
        befriend(owner, f)
        val groupNo = stubCall("POST", "/groups", owner.token, """{"name":"Scan15","memberIds":[${f.id}]}""").str("groupNo")!!
        // With the permission granted the scanner tries the camera, which the host does not have,
        // so it shows its failure text.
        shadowOf(appRule.app).grantPermissions(Manifest.permission.CAMERA)
        login(me)
        // the host has no camera: the scanner says so and closes cleanly
        tap("扫一扫"); compose.waitText("相机启动失败"); back(); compose.waitText("添加朋友")
        // The group QR makes me join; the member list then includes me, marked with （我）.
        scanPicture(QrContent.group(groupNo))
        compose.waitToast("已加入群聊「Scan15」"); compose.waitText("Rita15（我）")
        back()
        scanPicture(QrContent.user(owner.star))
        compose.waitText("星号：${owner.star}"); compose.waitText("添加到通讯录")
        back()
        // A bare group number, without the QR wrapper, also opens the group: owner, friend and me
        // make 3.
        scanPicture(groupNo)
        compose.waitText("群聊信息（3）")
        back()
        scanPicture("https://example.com/p/15")
        // A URL is handed to another app as a VIEW intent carrying that Uri.
        compose.waitFor { shadowOf(compose.activity).peekNextStartedActivity()?.data == Uri.parse("https://example.com/p/15") }
        assertEquals(Intent.ACTION_VIEW, shadowOf(compose.activity).nextStartedActivity.action)
        scanPicture("just text 15")
        // Any other text is shown in a toast.
        compose.waitToast("扫描结果：just text 15")
    }
}
