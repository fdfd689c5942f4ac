/*
 * Builds the contacts area in Jetpack Compose: the contact list, incoming friend requests, user
 * search for adding friends, a user's detail page and the blacklist. Each screen reads its lists
 * from FriendStore, ConversationStore or AccountStore while composing. Each screen also starts a
 * LaunchedEffect that asks the matching store to sync through Api.run. Small shared composables
 * (Face, PersonRow, EmptyHint, ActionText, InputField) give all screens the same row layout. The
 * search screen and the detail screen both send friend requests through ApplyDialog and
 * applyFriend, and all navigation is handed back to the caller through lambda parameters.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.ConversationStore
import com.privazo.app.data.FriendStore
import com.privazo.app.data.Moment
import com.privazo.app.data.UserBrief
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.NetImage
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.SettingsRow
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.friendSearch
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.BrandBlue
import com.privazo.app.ui.theme.CardGray
import com.privazo.app.ui.theme.DangerRed
import com.privazo.app.ui.theme.OnlineGreen
import com.privazo.app.ui.theme.TextHint
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

// ---- 通讯录各页共用的小件 ----

/** 头像：有图用图，否则表情。 */
@Composable
internal fun Face(emoji: String, avatar: String = "", size: Dp = 42.dp) {
    // A non-blank avatar URL takes priority; a corner radius of half the size makes the image
    // round, matching the circular clip of the emoji fallback.
    if (avatar.isNotBlank()) NetImage(avatar, Modifier.size(size), corner = size / 2)
    else Box(Modifier.size(size).clip(CircleShape).background(CardGray), contentAlignment = Alignment.Center) {
        // The glyph scales to half the avatar size, e.g. 42.dp gives 21.sp and 64.dp gives 32.sp;
        // a blank emoji falls back to a default smiley.
        Text(emoji.ifBlank { "🙂" }, fontSize = (size.value * 0.5f).sp)
    }
}

@Composable
internal fun InputField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) {
    // The caller fully owns the text: value and onChange must be wired to state, or typing shows
    // nothing.
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = modifier)
}

/** 一行：头像、名字、副标题，右侧可放按钮。 */
@Composable
internal fun PersonRow(
    emoji: String, avatar: String, name: String, sub: String = "",
    onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {},
) {
    // Click handling is attached only when onClick is given, so display-only rows get no ripple;
    // clickable comes before padding, so the whole padded area responds.
    Row(
        Modifier.fillMaxWidth().background(BgCard).let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Face(emoji, avatar)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column the leftover width, so long names ellipsize instead of
        // pushing the trailing slot off screen.
        Column(Modifier.weight(1f)) {
            Text(name, color = TextPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (sub.isNotEmpty()) Text(sub, color = TextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

@Composable
internal fun EmptyHint(text: String) {
    Text(text, color = TextHint, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(40.dp))
}

@Composable
internal fun ActionText(text: String, color: Color = BrandBlue, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text, color = color, fontSize = 14.sp) }
}

/** 申请加好友：对方免验证时立即成为好友并打开会话，否则等待验证。 */
internal fun applyFriend(context: Context, u: UserBrief, message: String, onAcceptedConv: (Long) -> Unit, done: () -> Unit) {
    // The store callback has three outcomes. An error only toasts and never calls done, so the
    // dialog stays open for a retry. Acceptance without verification calls done and then opens the
    // conversation only if a convId came back. Otherwise done is called after telling the user to
    // wait.
    FriendStore.apply(u.id, message) { needVerify, convId, err ->
        when {
            err != null -> showToast(context, err)
            !needVerify -> { showToast(context, "已添加为好友"); done(); convId?.let(onAcceptedConv) }
            else -> { showToast(context, "已发送好友申请，等待对方验证"); done() }
        }
    }
}

@Composable
private fun ApplyDialog(u: UserBrief, onAcceptedConv: (Long) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the target id, so opening the dialog for a different user resets the message to a
    // self-introduction built from the current nickname.
    var msg by remember(u.id) { mutableStateOf("我是${AccountStore.current.nickname}") }
    InlineDialog(
        title = "添加 ${u.displayName}", text = "星号：${u.starNo}", confirmText = "发送申请",
        onConfirm = { applyFriend(context, u, msg, onAcceptedConv, onClose) }, onDismiss = onClose,
    ) { InputField("验证消息", msg, { msg = it }) }
}

// ---- 通讯录 ----

@Composable
fun ContactsScreen(
    onFriendClick: (Long) -> Unit,
    onRequestsClick: () -> Unit,
    onGroupsClick: () -> Unit,
    onAddFriendClick: () -> Unit,
    onBlacklistClick: () -> Unit,
    onSearch: (String) -> Unit,
    onScanClick: () -> Unit,
) {
    var kw by remember { mutableStateOf("") }
    // Syncs friends once when the screen enters composition; the empty callback ignores the
    // outcome, and the list below is read from FriendStore on each recomposition.
    LaunchedEffect(Unit) { Api.run({ FriendStore.sync() }) {} }
    // The trimmed keyword drives both the header choice and the filter, so stray spaces neither
    // hide friends nor reach onSearch.
    val k = kw.trim()
    val groups = FriendStore.grouped()
    LazyColumn(Modifier.fillMaxSize().background(BgLight)) {
        item {
            Text("通讯录", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().background(BgCard).padding(16.dp))
            InputField("搜索好友", kw, { kw = it }, Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // While a keyword is typed, the shortcut entries are replaced by a single row that hands
        // the keyword to onSearch for finding new users.
        if (k.isNotEmpty()) item { SettingsRow("查找新朋友：$k", "🔍") { onSearch(k) } }
        else item {
            val n = FriendStore.pendingRequests
            // The badge shows only a positive count; zero pending requests yields an empty value.
            SettingsRow("新的朋友", "🙋", value = if (n > 0) "$n" else "", onClick = onRequestsClick)
            DividerLine(Modifier.padding(start = 16.dp))
            SettingsRow("群聊", "👥", onClick = onGroupsClick)
            DividerLine(Modifier.padding(start = 16.dp))
            SettingsRow("添加朋友", "➕", onClick = onAddFriendClick)
            DividerLine(Modifier.padding(start = 16.dp))
            SettingsRow("扫一扫", "📷", onClick = onScanClick)
            DividerLine(Modifier.padding(start = 16.dp))
            SettingsRow("黑名单", "🚫", onClick = onBlacklistClick)
        }
        groups.forEach { (letter, list) ->
            val shown = list.filter { k.isEmpty() || it.displayName.contains(k, true) || it.name.contains(k, true) || it.starNo == k }
            // Letter groups whose friends are all filtered out are skipped, header included.
            if (shown.isNotEmpty()) {
                // The "letter-" prefix keeps header keys distinct from the friend id keys in the
                // same lazy list.
                item(key = "letter-$letter") {
                    Text(letter, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                }
                items(shown, key = { it.id }) { f ->
                    PersonRow(f.emoji, f.avatar, f.displayName, if (f.online) "在线" else f.signature, onClick = { onFriendClick(f.id) })
                    DividerLine(Modifier.padding(start = 70.dp))
                }
            }
        }
        item {
            // The total counts all friends, not just the ones the keyword filter shows.
            val total = FriendStore.friends.size
            EmptyHint(if (total == 0) "还没有好友，去添加吧" else "共 $total 位好友")
        }
    }
}

// ---- 好友申请 ----

@Composable
fun FriendRequestsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Refreshes the request list once on entry; the result is ignored and rows read
    // FriendStore.requests directly.
    LaunchedEffect(Unit) { Api.run({ FriendStore.syncRequests() }) {} }
    Column(Modifier.fillMaxSize().background(BgLight)) {
        ScreenTopBar("新的朋友", onBack)
        val list = FriendStore.requests
        // The hint sits above an empty LazyColumn rather than replacing it.
        if (list.isEmpty()) EmptyHint("暂无好友申请")
        LazyColumn {
            items(list, key = { it.id }) { r ->
                PersonRow(r.emoji, "", r.nickname, r.message) {
                    // Status 0 offers accept and reject buttons, 1 shows the added label, and any
                    // other value is displayed as rejected.
                    when (r.status) {
                        0 -> {
                            // Both actions toast either the store's error or a success message;
                            // the row's new status comes from the store.
                            ActionText("接受") { FriendStore.accept(r.id) { err -> showToast(context, err ?: "已添加 ${r.nickname}") } }
                            ActionText("拒绝", TextSecondary) { FriendStore.reject(r.id) { err -> showToast(context, err ?: "已拒绝") } }
                        }
                        1 -> Text("已添加", color = TextHint, fontSize = 14.sp)
                        else -> Text("已拒绝", color = TextHint, fontSize = 14.sp)
                    }
                }
                DividerLine(Modifier.padding(start = 70.dp))
            }
        }
    }
}

// ---- 添加朋友 ----

@Composable
fun AddFriendScreen(onBack: () -> Unit, onAcceptedConv: (Long) -> Unit, defaultTarget: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pre-filled from defaultTarget, but no search runs until the button is pressed.
    var q by remember { mutableStateOf(defaultTarget) }
    // null: 还没搜过
    val results = remember { mutableStateOf<List<UserBrief>?>(null) }
    // The user whose apply dialog is open; null means no dialog.
    var target by remember { mutableStateOf<UserBrief?>(null) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BgLight)) {
            ScreenTopBar("添加朋友", onBack)
            Row(Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                InputField("星号 / 昵称", q, { q = it }, Modifier.weight(1f))
                // Blank input only toasts. Otherwise friendSearch runs in this screen's coroutine
                // scope with the trimmed query and receives the results state holder itself to
                // fill.
                ActionText("搜索") {
                    if (q.isBlank()) showToast(context, "请输入星号或昵称")
                    else scope.launch { friendSearch(q.trim(), results, context) }
                }
            }
            Text("我的星号：${AccountStore.current.starNo}", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
            // Nothing is listed until the first search sets results; an empty list shows the
            // not-found hint.
            results.value?.let { list ->
                if (list.isEmpty()) EmptyHint("没有找到该用户")
                LazyColumn {
                    // Friendship is checked against FriendStore per row, so existing friends get a
                    // toast instead of the apply dialog.
                    items(list, key = { it.id }) { u ->
                        val friend = FriendStore.find(u.id) != null
                        PersonRow(u.face, u.avatar, u.displayName, "星号：${u.starNo}", onClick = {
                            if (friend) showToast(context, "你们已经是好友了") else target = u
                        }) { Text(if (friend) "已是好友" else "添加", color = if (friend) TextHint else BrandBlue, fontSize = 14.sp) }
                        DividerLine(Modifier.padding(start = 70.dp))
                    }
                }
            }
        }
        // Drawn after the Column inside the Box so it overlays the list; closing resets target to
        // null.
        target?.let { ApplyDialog(it, onAcceptedConv) { target = null } }
    }
}

// ---- 好友详情 ----

@Composable
fun FriendDetailScreen(
    userId: Long,
    onBack: () -> Unit,
    onMore: (Long) -> Unit,
    onMessage: (Long) -> Unit,
    onMoments: (Long) -> Unit,
) {
    val context = LocalContext.current
    var detail by remember { mutableStateOf<FriendStore.Detail?>(null) }
    var moments by remember { mutableStateOf<List<Moment>>(emptyList()) }
    // Bumping this re-runs the detail fetch; it happens after remark, block, unblock and apply
    // actions.
    var reload by remember { mutableIntStateOf(0) }
    // remark / delete / block / apply
    var dialog by remember { mutableStateOf("") }
    // Editable remark draft, reset from the server value on every successful load; a cancelled
    // edit lingers until then.
    var remark by remember { mutableStateOf("") }
    LaunchedEffect(userId, reload) {
        // On failure the previous detail stays on screen and the toast shows the store's error or
        // a not-found message.
        FriendStore.detail(userId) { d, err -> if (d != null) { detail = d; remark = d.remark } else showToast(context, err ?: "用户不存在") }
    }
    // Moments load once per userId, independent of reload, so remark or block changes do not
    // refetch them; the list is assigned inside the ui block supplied by Api.run.
    LaunchedEffect(userId) { Api.run({ ui -> val l = ApiService.moments(userId).list; ui { moments = l } }) {} }
    // Toasts the error or the given success text, then reloads detail whichever way the call went.
    val refresh: (String?, String) -> Unit = { err, ok -> showToast(context, err ?: ok); reload++ }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BgLight).verticalScroll(rememberScrollState())) {
            ScreenTopBar("详细资料", onBack)
            val d = detail
            val u = d?.user
            // Both the detail and its user must be present before the profile renders.
            if (d == null || u == null) EmptyHint("加载中…") else {
                Row(Modifier.fillMaxWidth().background(BgCard).padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Face(u.face, u.avatar, 64.dp)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        // A remark replaces the nickname as the title, and the nickname moves to a
                        // secondary line.
                        Text(d.remark.ifBlank { u.nickname }, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        if (d.remark.isNotBlank()) Text("昵称：${u.nickname}", color = TextSecondary, fontSize = 13.sp)
                        Text("星号：${u.starNo}", color = TextSecondary, fontSize = 13.sp)
                        if (u.online) Text("在线", color = OnlineGreen, fontSize = 13.sp)
                    }
                }
                if (u.signature.isNotBlank()) SettingsRow("个性签名", value = u.signature, showArrow = false)
                Spacer(Modifier.height(10.dp))
                // Remark and pat are offered only to friends.
                if (d.isFriend) {
                    SettingsRow("设置备注", "✏️", value = d.remark) { dialog = "remark" }
                    DividerLine(Modifier.padding(start = 16.dp))
                    SettingsRow("拍一拍", "👋", showArrow = false) {
                        // Whatever Api.run hands to its callback is shown as the toast text.
                        Api.run({ ApiService.pat(userId) }) { showToast(context, it) }
                    }
                    DividerLine(Modifier.padding(start = 16.dp))
                }
                // Previews the first 16 characters of the first moment; with no moments or null
                // content the placeholder is shown.
                SettingsRow("TA的动态", "🌠", value = moments.firstOrNull()?.content?.take(16) ?: "暂无动态") { onMoments(userId) }
                // Looks for an existing conversation whose type is 1 and whose targetId is this
                // user; 0 means none and hides the history row.
                val cid = ConversationStore.conversations().firstOrNull { it.type == 1 && it.targetId == userId }?.id ?: 0L
                if (cid > 0) {
                    DividerLine(Modifier.padding(start = 16.dp))
                    SettingsRow("聊天记录", "🗂") { onMore(cid) }
                }
                Spacer(Modifier.height(24.dp))
                Column(Modifier.padding(horizontal = 24.dp)) {
                    if (d.isFriend) PrimaryButton("发消息") {
                        // On success the conversation id goes to onMessage, with 0 passed if the
                        // callback gives no conversation.
                        ConversationStore.openWith(userId) { c, err -> if (err != null) showToast(context, err) else onMessage(c?.id ?: 0L) }
                    } else PrimaryButton("添加到通讯录") { dialog = "apply" }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.weight(1f))
                        if (d.isFriend) ActionText("删除好友", DangerRed) { dialog = "delete" }
                        // Unblocking acts immediately, while blocking goes through a confirmation
                        // dialog.
                        if (d.blocked) ActionText("移出黑名单") { FriendStore.unblock(userId) { refresh(it, "已移出黑名单") } }
                        else ActionText("加入黑名单", DangerRed) { dialog = "block" }
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        // Dialogs sit outside the scrolling Column so they overlay it, and none opens until the
        // user has loaded.
        val u = detail?.user
        when {
            u == null -> {}
            // The dialog closes before the request, and the remark is trimmed before saving.
            dialog == "remark" -> InlineDialog("设置备注", "", "保存", onConfirm = {
                dialog = ""; FriendStore.setRemark(userId, remark.trim()) { refresh(it, "备注已保存") }
            }, onDismiss = { dialog = "" }) { InputField("备注名", remark, { remark = it }) }
            // A successful delete leaves the screen through onBack instead of reloading.
            dialog == "delete" -> InlineDialog("删除好友", "将 ${u.displayName} 从通讯录删除？", "删除", onConfirm = {
                dialog = ""
                FriendStore.delete(userId) { err -> if (err != null) showToast(context, err) else { showToast(context, "已删除好友"); onBack() } }
            }, onDismiss = { dialog = "" })
            dialog == "block" -> InlineDialog("加入黑名单", "加入后将不再收到对方的消息与好友申请", "加入", onConfirm = {
                dialog = ""; FriendStore.block(userId) { refresh(it, "已加入黑名单") }
            }, onDismiss = { dialog = "" })
            // onMessage doubles as the accepted-conversation callback, so a request accepted
            // without verification jumps straight into the chat; closing also reloads detail so
            // isFriend is refreshed.
            dialog == "apply" -> ApplyDialog(u, onMessage) { dialog = ""; reload++ }
        }
    }
}

// ---- 黑名单 ----

@Composable
fun BlacklistScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Syncs the blacklist once on entry; rows read FriendStore.blocked directly.
    LaunchedEffect(Unit) { Api.run({ FriendStore.syncBlacklist() }) {} }
    Column(Modifier.fillMaxSize().background(BgLight)) {
        ScreenTopBar("黑名单", onBack)
        val list = FriendStore.blocked
        // The hint is shown above an empty list rather than replacing it.
        if (list.isEmpty()) EmptyHint("黑名单为空")
        LazyColumn {
            items(list, key = { it.id }) { u ->
                PersonRow(u.face, u.avatar, u.displayName, "星号：${u.starNo}") {
                    // Unblocks without confirmation and toasts either the error or the success
                    // text.
                    ActionText("移出") { FriendStore.unblock(u.id) { err -> showToast(context, err ?: "已移出黑名单") } }
                }
                DividerLine(Modifier.padding(start = 70.dp))
            }
        }
    }
}
