/*
 * Shows one news post with its body, images, a like toggle, its comments and a comment composer,
 * plus overlay dialogs for forwarding the post to conversations and for reporting it. The post is
 * fetched through PlanetStore.detail, keyed on pageId. The result goes to reloadPost together with
 * the post holder and a not-found flag, which is how "missing" is told apart from "still loading".
 * After a comment succeeds, the post is fetched again and pushed into the same holder so new
 * comments appear. Forward and report are opened by boolean flags from the top bar, and each
 * dialog closes itself through onClose once its request succeeds.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.Api
import com.privazo.app.data.ConversationStore
import com.privazo.app.data.PlanetStore
import com.privazo.app.data.Post
import com.privazo.app.data.SettingsStore
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.NetImage
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.BrandBlue
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary

/** 快讯详情：正文、图片、点赞、评论、转发到会话、举报。 */
@Composable
fun NewsDetailScreen(pageId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val post = remember { mutableStateOf<Post?>(null) }
    val notFound = remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    var forwarding by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    // Keyed on pageId, so opening a different post refetches. The error toast fires independently
    // of whether a post came back.
    LaunchedEffect(pageId) {
        PlanetStore.detail(pageId) { p, err -> reloadPost(p, notFound, post); err?.let { showToast(context, it) } }
    }
    val p = post.value
    Box(Modifier.fillMaxSize().background(BgLight)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            ScreenTopBar("快讯详情", onBack) {
                // Forward and report need a loaded post, so they stay hidden until one arrives.
                if (p != null) {
                    TextButton(onClick = { forwarding = true }) { Text("转发", color = TextPrimary) }
                    TextButton(onClick = { reporting = true }) { Text("举报", color = TextPrimary) }
                }
            }
            if (p == null) {
                Text(if (notFound.value) "快讯不存在或已删除" else "加载中…", color = TextSecondary, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().padding(24.dp))
                // Leaves the Column early, so neither the scrolling body nor the composer is
                // composed without a post. The dialogs below also check p for the same reason.
                return@Column
            }
            // 整页可滚动而不是懒加载：评论都在界面树里
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                Column(Modifier.fillMaxWidth().background(BgCard).padding(16.dp)) {
                    Text(p.title, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text("${p.author?.displayName ?: "共益星球"}  ${p.publishedAt}", color = TextSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    Text(p.content, color = TextPrimary, fontSize = 15.sp, lineHeight = 23.sp)
                    // Each media item gets a full-width 180dp image with a 10dp gap above it.
                    p.media.forEach { m ->
                        Spacer(Modifier.height(10.dp)); NetImage(m.url, Modifier.fillMaxWidth().height(180.dp), 10.dp)
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The like control is drawn only when PlanetStore.likeEnabled is set; the
                        // comment count is always shown.
                        if (PlanetStore.likeEnabled) Text(
                            if (p.liked) "♥ 已赞 ${p.likeCount}" else "♡ 赞 ${p.likeCount}",
                            color = if (p.liked) BrandBlue else TextSecondary, fontSize = 14.sp,
                            modifier = Modifier.clickable {
                                // The tap hands the captured p and the post holder to likeToggle
                                // on the worker side; errors become a toast.
                                Api.run({ d -> likeToggle(p, post, d) }) { showToast(context, it) }
                            }.padding(vertical = 6.dp, horizontal = 4.dp),
                        )
                        Spacer(Modifier.width(16.dp))
                        Text("💬 ${p.commentCount}", color = TextSecondary, fontSize = 14.sp)
                    }
                }
                Text("评论", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 6.dp))
                if (p.comments.isEmpty()) Text("还没有评论", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
                // Comments are composed eagerly in a plain Column. A missing user falls back to
                // the 🙂 face and an empty name.
                p.comments.forEach { c ->
                    Column(Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text("${c.user?.face ?: "🙂"} ${c.user?.displayName.orEmpty()}  ${c.createdAt}", color = TextSecondary, fontSize = 12.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(c.content, color = TextPrimary, fontSize = 15.sp)
                    }
                    DividerLine()
                }
            }
            // The composer stays pinned under the scrolling area and pads itself above the
            // navigation bar.
            Row(Modifier.fillMaxWidth().background(BgCard).windowInsetsPadding(WindowInsets.navigationBars).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("写评论") }, singleLine = true)
                // Input is trimmed, and blank input is rejected locally before any request.
                TextButton(onClick = {
                    val text = input.trim()
                    if (text.isEmpty()) { showToast(context, "请输入评论内容"); return@TextButton }
                    PlanetStore.comment(p.id, text) { c, err ->
                        if (c == null) { showToast(context, err ?: "评论失败"); return@comment }
                        // The field is cleared only after the server returns the new comment.
                        input = ""
                        // The refetch replaces the post so the new comment shows. If the refetch
                        // fails, its error is ignored and the old post stays on screen.
                        PlanetStore.detail(p.id) { fresh, _ -> fresh?.let { sendCommentUpdate(it, post) } }
                    }
                }) { Text("发送", color = BrandBlue) }
            }
        }
        // Both dialogs overlay the page inside the Box. p is checked again because the flags are
        // plain state that could be set while p is null.
        if (forwarding && p != null) ForwardDialog(p.id) { forwarding = false }
        if (reporting && p != null) ReportDialog(p.id) { reporting = false }
    }
}

/** 选择会话转发快讯。 */
@Composable
private fun ForwardDialog(postId: Long, onClose: () -> Unit) {
    val context = LocalContext.current
    // chosen is an immutable set that is replaced on each tap, so every change is a new state
    // value that triggers recomposition.
    var chosen by remember { mutableStateOf(setOf<Long>()) }
    LaunchedEffect(Unit) {
        // A sync is requested only if no conversations are known when the dialog opens. Its
        // completion block is empty, so the list below depends on what ConversationStore returns
        // afterwards.
        if (ConversationStore.conversations().isEmpty()) Api.run({ d -> ConversationStore.sync(); d { } }) { showToast(context, it) }
    }
    // An empty selection only toasts and leaves the dialog open. The ids go to forwardPost as a
    // list, and the dialog closes only after that succeeds.
    InlineDialog("转发到会话", if (ConversationStore.conversations().isEmpty()) "暂无会话" else "", "转发", onConfirm = {
        if (chosen.isEmpty()) { showToast(context, "请选择会话"); return@InlineDialog }
        Api.run({ d -> forwardPost(postId, chosen.toList(), d); d { showToast(context, "已转发"); onClose() } }) { showToast(context, it) }
    }, onDismiss = onClose) {
        // The conversation list is capped at 320dp and scrolls past that height.
        Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
            ConversationStore.conversations().forEach { c ->
                val on = c.id in chosen
                // The tick glyph is plain text. Tapping a row adds or removes that conversation
                // id.
                Text("${if (on) "☑" else "☐"} ${c.face} ${c.title}", color = TextPrimary, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().clickable { chosen = if (on) chosen - c.id else chosen + c.id }.padding(vertical = 10.dp))
            }
        }
    }
}

/** 选择原因举报快讯。 */
@Composable
private fun ReportDialog(postId: Long, onClose: () -> Unit) {
    val context = LocalContext.current
    // No reason is preselected, so submitting straight away only shows a toast.
    var reason by remember { mutableStateOf<String?>(null) }
    // Confirm requires a chosen reason and then calls reportPost. The dialog closes only on
    // success, and errors keep it open with a toast.
    InlineDialog("举报", "请选择举报原因", "提交", onConfirm = {
        val r = reason ?: run { showToast(context, "请选择举报原因"); return@InlineDialog }
        Api.run({ d -> reportPost(postId, r, d); d { showToast(context, "举报已提交"); onClose() } }) { showToast(context, it) }
    }, onDismiss = onClose) {
        Column {
            // Reasons come from SettingsStore.reportReasons as a single choice. Each tap replaces
            // the previous pick.
            SettingsStore.reportReasons.forEach { r ->
                Text("${if (r == reason) "◉" else "○"} $r", color = TextPrimary, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().clickable { reason = r }.padding(vertical = 9.dp))
            }
        }
    }
}
