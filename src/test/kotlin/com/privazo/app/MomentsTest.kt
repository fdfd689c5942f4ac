/*
 * Drives the news detail and moments screens through the Compose UI, and checks what they wrote by
 * calling the stub server directly with each user's token. Each test registers fresh users and
 * makes them friends with befriend. It then signs one of them in through the password screen and
 * alternates UI steps with stub requests made as the other user. Each assertion reads back server
 * state, so it checks what the UI actually sent rather than what it shows. appRule and compose
 * take effect only through the combined rules field.
 */
package com.privazo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privazo.app.data.PlanetStore
import com.privazo.app.data.arr
import com.privazo.app.data.bool
import com.privazo.app.data.int
import com.privazo.app.data.long
import com.privazo.app.data.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 17 (news detail) and 18 (moments). */
@RunWith(AndroidJUnit4::class)
class MomentsTest {
    private val appRule = AppRule()
    private val compose = appCompose()
    /**
     * This is the only field JUnit sees as a rule, so appRule and compose are set up and torn down
     * only through appRules.
     */
    @get:Rule val rules = appRules(appRule, compose)

    /** Two fresh users made friends (both ask); returns their single conversation's id. */
    private fun befriend(a: Pair<Long, String>, b: Pair<Long, String>): Long {
        // The first request, sent with a's token, only records a's side. The conversation id is
        // read from b's reply to the reciprocal request.
        stubCall("POST", "/friends/requests", a.second, """{"toId":${b.first}}""")
        // The `!!` fails the test at once if the mutual request produced no conversation.
        return stubCall("POST", "/friends/requests", b.second, """{"toId":${a.first}}""").long("conversationId")!!
    }

    /** Clicks the first node whose text contains [text], scrolled into view. */
    private fun tap(text: String) {
        // This waits first because the node may not be composed yet. The substring match lets a
        // caption such as "♡ 赞 " match a label that ends in a live count.
        compose.waitText(text)
        // performScrollTo brings a node that is outside the scroll viewport into view before the
        // click, and onFirst resolves the match when several nodes share the text.
        compose.onAllNodes(hasText(text, substring = true)).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test fun newsDetailLikesCommentsForwardsAndReports() {
        val me = registerUser("13900007001", "七号读者")
        val conv = befriend(me, registerUser("13900007002", "七号好友"))
        // The friend signs in at the stub only, to get a token for reading the shared conversation
        // as the recipient.
        val friendTok = stubCall("POST", "/auth/password/login", body = """{"phone":"13900007002","password":"abc12345"}""").str("accessToken")
        compose.passwordLogin("13900007001", "abc12345")
        // Posts load asynchronously after login, so the test waits for them before taking the
        // first one.
        compose.waitFor { PlanetStore.posts.isNotEmpty() }
        val post = PlanetStore.posts.first()
        compose.click(post.title)
        compose.waitText("快讯详情")
        // The trailing space plus the substring match targets the like button whatever its count
        // is.
        tap("♡ 赞 ")
        compose.waitText("♥ 已赞")
        // The like is confirmed on the server, not only in the button label.
        assertEquals(true, stubCall("GET", "/posts/${post.id}", me.second).bool("liked"))
        // Sending with an empty field must be refused with a toast before anything is posted.
        compose.click("发送")
        compose.waitToast("请输入评论内容")
        compose.type("写评论", "七号的评论")
        compose.click("发送")
        compose.waitText("七号的评论")
        compose.click("转发")
        tap("七号好友")
        // The forward caption now appears twice, once on the detail and once in the dialog. onLast
        // picks the dialog's confirm button.
        compose.onAllNodesWithText("转发").onLast().performClick()
        compose.waitToast("已转发")
        val msgs = stubCall("GET", "/conversations/$conv/messages", friendTok).arr("list")
        // The friend's copy of the conversation must hold a message of type 7 that carries this
        // post's id.
        assertTrue(msgs.any { it.int("type") == 7 && it.long("postId") == post.id })
        compose.click("举报")
        // Submitting with no reason picked must be refused.
        compose.click("提交")
        compose.waitToast("请选择举报原因")
        compose.click("○ 诈骗")
        compose.click("提交")
        compose.waitToast("举报已提交")
        // The stub's log must show the report from this user, naming the post id and the chosen
        // reason.
        assertTrue(appRule.stub.log.any { "report from 七号读者" in it && "\"targetId\":${post.id}" in it && "诈骗" in it })
    }

    /**
     * Publishes a moment, has the friend react through the stub, then replies, likes, deletes,
     * changes visibility, deletes from the detail, and pages through another user's moments.
     */
    @Test fun momentsPublishWithPictureFriendReactsThenReplyVisibilityDetailAndMore() {
        val me = registerUser("13900007011", "七号作者")
        val friend = registerUser("13900007012", "七号朋友")
        befriend(me, friend)
        compose.passwordLogin("13900007011", "abc12345")
        compose.click("我的"); compose.click("我的动态")
        compose.waitText("还没有动态")
        // publish: empty refused, then text, an uploaded picture, location, friends only
        compose.click("发布")
        compose.click("发表")
        compose.waitToast("请输入内容或添加图片")
        compose.type("这一刻的想法", "七号去看海")
        compose.click("＋ 添加图片")
        // A real 8×8 PNG file is written so that the picked Uri points at content the upload can
        // read.
        val img = File.createTempFile("moment", ".png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The Robolectric shadow answers the image-picker intent that the screen started for a
        // result, as if the user had chosen the file.
        val act = shadowOf(compose.activity)
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        // The remove control appears only once the picture is attached.
        compose.waitText("移除")
        compose.type("所在位置", "青岛")
        compose.click("○ 仅好友")
        compose.click("发表")
        compose.waitToast("已发表")
        compose.waitText("七号去看海"); compose.waitText("📍 青岛")
        compose.settle()
        // The new moment is the user's only one, so it is first in the list.
        val mine = stubCall("GET", "/moments", me.second).arr("list").first()
        // Picking friends-only stores visibility 1, and the single picture gives one media entry.
        assertEquals(1, mine.int("visibility")); assertEquals(1, mine.arr("media").size)
        val mid = mine.long("id")!!
        // the friend likes and comments; the feed shows it after a refresh
        stubCall("POST", "/moments/$mid/like", friend.second)
        stubCall("POST", "/moments/$mid/comments", friend.second, """{"content":"好看"}""")
        compose.click("刷新")
        compose.waitText("七号朋友：好看"); compose.waitText("♡ 七号朋友")
        // reply to the comment, like, then delete the reply
        compose.click("七号朋友：好看"); compose.click("回复")
        compose.type("回复 七号朋友", "谢谢")
        compose.click("发送")
        compose.waitText("七号作者 回复 七号朋友：谢谢")
        // The count goes from 1, the friend's like, to 2 once this user likes.
        compose.click("♡ 赞 1")
        compose.waitText("♥ 已赞 2")
        compose.click("七号作者 回复 七号朋友：谢谢"); compose.click("删除评论")
        // waitText can only wait for a node to appear, so this polls until no node shows the
        // deleted reply.
        compose.waitFor { compose.onAllNodes(hasText("回复 七号朋友：谢谢", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Only the friend's comment remains on the server.
        assertEquals(1, stubCall("GET", "/moments/$mid", me.second).arr("comments").size)
        // visibility, then the detail, where the moment is deleted
        compose.click("仅好友 ▾"); compose.click("○ 仅自己")
        compose.waitText("仅自己 ▾")
        // Self-only is stored as visibility 2.
        assertEquals(2, stubCall("GET", "/moments/$mid", me.second).int("visibility"))
        compose.click("详情")
        compose.waitText("动态详情")
        // The first delete opens a confirmation, and onLast clicks the confirmation's button.
        compose.click("删除"); compose.onAllNodesWithText("删除").onLast().performClick()
        compose.waitToast("已删除")
        compose.waitText("还没有动态")
        // one user's moments, a page of 20 and more
        repeat(21) { stubCall("POST", "/moments", friend.second, """{"content":"朋友第${it + 1}条","visibility":0}""") }
        compose.click("刷新")
        tap("七号朋友")
        compose.waitText("七号朋友 的动态"); compose.waitText("朋友第21条")
        // The first page must not hold the oldest moment, which shows that the list runs newest
        // first and stops at 20.
        assertTrue(compose.onAllNodesWithText("朋友第1条").fetchSemanticsNodes().isEmpty())
        tap("加载更多")
        compose.waitText("朋友第1条")
    }
}
