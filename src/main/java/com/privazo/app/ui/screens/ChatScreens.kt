/*
 * Renders the chat section: the conversation list, a single conversation and its settings page.
 * All three read conversations and messages from ConversationStore on each composition and send
 * user actions back to it, showing errors and confirmations as toasts. Some other work, such as
 * syncing and uploading, runs through Api.run. The conversation screen marks its id as active in
 * the store while shown, loads history on entry and keeps the list scrolled to the newest message.
 * It also layers an image viewer and a message action dialog over its content, through two shared
 * state holders that MessageRow fills. The settings page remembers the last conversation it saw,
 * so its header survives the conversation leaving the store.
 */
package com.privazo.app.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.Conversation
import com.privazo.app.data.ConversationStore
import com.privazo.app.data.Message
import com.privazo.app.data.NetState
import com.privazo.app.data.QuickPhraseStore
import com.privazo.app.data.SettingsStore
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.NetImage
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.SettingsRow
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.BrandBlue
import com.privazo.app.ui.theme.CardGray
import com.privazo.app.ui.theme.DangerRed
import com.privazo.app.ui.theme.TextHint
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary

/** 会话头像：有头像图用图，否则用表情。 */
@Composable
private fun ConvAvatar(c: Conversation?, size: Dp = 46.dp) {
    // The image is used only when the conversation exists and has a non-blank avatar. Otherwise
    // the conversation's face is drawn, or the smiling emoji when the conversation is null.
    if (c != null && c.avatar.isNotBlank()) NetImage(c.avatar, Modifier.size(size), corner = 8.dp)
    else Box(Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(CardGray), contentAlignment = Alignment.Center) {
        Text(c?.face ?: "🙂", fontSize = 22.sp)
    }
}

/** 读取选中的图片：(字节, 文件名, 类型)；读不到为 null。 */
private fun readPicked(context: Context, uri: Uri): Triple<ByteArray, String, String>? {
    // Any exception while opening or reading, or a null stream, yields null. A missing name or
    // type falls back to image.jpg or image/jpeg. The whole file is read into memory.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
    return Triple(bytes, uri.lastPathSegment ?: "image.jpg", context.contentResolver.getType(uri) ?: "image/jpeg")
}

// ============================ 消息（会话列表） ============================

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatListScreen(
    onOpen: (Long) -> Unit,
    onNewGroup: () -> Unit,
    onAddFriend: () -> Unit,
    onScan: () -> Unit,
    onSearch: (String) -> Unit,
    onNews: () -> Unit,
) {
    val context = LocalContext.current
    // Toggles the add menu under the header.
    var menu by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Id of the one conversation whose action bar is open. Because it holds a single id, only one
    // bar can be open at a time.
    var actionFor by remember { mutableStateOf<Long?>(null) }
    // Conversation waiting for delete confirmation. A non-null value shows the dialog.
    var deleting by remember { mutableStateOf<Conversation?>(null) }
    // Runs once per entry into composition. ConversationStore.sync runs inside Api.run, and the
    // second callback is empty, so anything passed to it is dropped.
    LaunchedEffect(Unit) { Api.run({ d -> ConversationStore.sync(); d {} }) {} }
    // 置顶在前（稳定排序，其余保持列表顺序）
    val list = ConversationStore.conversations().sortedByDescending { it.pinned }
    Box(Modifier.fillMaxSize().background(BgLight)) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.fillMaxWidth().background(BgCard).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The unread total appears in the title only when it is positive.
                    val total = ConversationStore.totalUnread
                    Text(if (total > 0) "消息($total)" else "消息", color = TextPrimary, fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    IconButton(onClick = { menu = !menu }) { Icon(Icons.Filled.Add, contentDescription = "更多", tint = TextPrimary) }
                }
                if (menu) Column(Modifier.fillMaxWidth().background(BgCard)) {
                    // Each menu entry closes the menu before calling its navigation callback.
                    SettingsRow("发起群聊", "👥") { menu = false; onNewGroup() }
                    SettingsRow("添加朋友", "➕") { menu = false; onAddFriend() }
                    SettingsRow("扫一扫", "📷") { menu = false; onScan() }
                    DividerLine()
                }
                Row(Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(query, { query = it }, label = { Text("搜索好友") }, singleLine = true, modifier = Modifier.weight(1f))
                    // Blank queries are ignored. The query is trimmed before it reaches onSearch.
                    TextButton(onClick = { if (query.isNotBlank()) onSearch(query.trim()) }) { Text("搜索", color = BrandBlue) }
                }
                Row(Modifier.fillMaxWidth().background(BgCard).clickable { onNews() }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("📰", fontSize = 22.sp); Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("星球快讯", color = TextPrimary, fontSize = 16.sp)
                        Text("看看星球上的新鲜事", color = TextSecondary, fontSize = 13.sp)
                    }
                    Text("›", color = TextSecondary, fontSize = 18.sp)
                }
                DividerLine()
            }
            // The empty-state text follows the header item, so the header, menu and search row
            // stay visible when there are no conversations.
            if (list.isEmpty()) item {
                Text("暂无会话", color = TextHint, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(40.dp))
            }
            // Keyed by id so each row keeps its state when pinning reorders the list. A long press
            // opens that row's action bar; a plain tap opens the conversation.
            items(list, key = { it.id }) { c ->
                Row(
                    Modifier.fillMaxWidth().background(if (c.pinned) Color(0xFFF7F7F7) else BgCard)
                        .combinedClickable(onLongClick = { actionFor = c.id }) { onOpen(c.id) }
                        .padding(start = 16.dp, top = 10.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box {
                        ConvAvatar(c)
                        // Muted conversations show a plain red dot instead of a count. Otherwise
                        // counts above 99 show as "99+": 150 gives "99+" and 7 gives "7".
                        if (c.unread > 0) Box(Modifier.align(Alignment.TopEnd).padding(0.dp)) {
                            if (c.muted) Box(Modifier.size(10.dp).clip(CircleShape).background(DangerRed))
                            else Text(if (c.unread > 99) "99+" else "${c.unread}", color = Color.White, fontSize = 11.sp,
                                modifier = Modifier.clip(CircleShape).background(DangerRed).padding(horizontal = 5.dp))
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.title, color = TextPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            Text(c.lastTime, color = TextHint, fontSize = 12.sp)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.lastMessage, color = TextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            if (c.pinned) Text("置顶", color = TextHint, fontSize = 11.sp)
                            if (c.muted) Text(" 🔕", fontSize = 11.sp)
                        }
                    }
                    // Tapping ⋯ on the row whose bar is already open closes it. On any other row
                    // it moves the bar there.
                    Text("⋯", color = TextSecondary, fontSize = 18.sp,
                        modifier = Modifier.clickable { actionFor = if (actionFor == c.id) null else c.id }.padding(horizontal = 14.dp, vertical = 8.dp))
                }
                if (actionFor == c.id) Row(Modifier.fillMaxWidth().background(CardGray), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Pin and mute each write the flipped flag to the store and close the bar. The
                    // list picks up the change from the store on a later composition.
                    TextButton(onClick = { ConversationStore.setPinned(c.id, !c.pinned); actionFor = null }) { Text(if (c.pinned) "取消置顶" else "置顶", color = TextPrimary) }
                    TextButton(onClick = { ConversationStore.setMuted(c.id, !c.muted); actionFor = null }) { Text(if (c.muted) "取消免打扰" else "免打扰", color = TextPrimary) }
                    // Delete only stages the conversation for the confirmation dialog.
                    TextButton(onClick = { deleting = c; actionFor = null }) { Text("删除", color = DangerRed) }
                }
                DividerLine(Modifier.padding(start = 74.dp))
            }
        }
        // deleting is cleared before the store call, so the dialog closes at once. The callback
        // toasts the error, or 已删除 when err is null.
        deleting?.let { c ->
            InlineDialog("删除聊天", "将删除与「${c.title}」的聊天及其记录", "删除", onConfirm = {
                deleting = null
                ConversationStore.removeConversation(c.id) { err -> showToast(context, err ?: "已删除") }
            }, onDismiss = { deleting = null })
        }
    }
}

// ============================ 会话 ============================

/** 取设备最近一次定位发出；没有定位时提示。 */
@SuppressLint("MissingPermission")
private fun sendLastLocation(context: Context, convId: Long) {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // GPS is tried first, then the network provider, and the first non-null last-known fix wins.
    // Any exception is caught and treated as no location.
    val loc = runCatching {
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstNotNullOfOrNull { lm.getLastKnownLocation(it) }
    }.getOrNull()
    // No new fix is requested, so without a cached location only the toast appears. The label uses
    // five decimals: 39.9042 becomes 39.90420.
    if (loc == null) showToast(context, "暂时无法获取位置")
    else ConversationStore.sendLocation(convId, loc.latitude, loc.longitude, "%.5f, %.5f".format(loc.latitude, loc.longitude))
}

/**
 * Centred grey line used for recall notices and for type 90 messages.
 */
@Composable
private fun CenterNote(text: String) {
    Text(text, color = TextHint, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        textAlign = TextAlign.Center)
}

/**
 * Draws one message. Recalled and type 90 messages become a centred note. Everything else becomes
 * a bubble, aligned right for own messages and left for others. The tap handler depends on the
 * type. Long press, the failed hint and the ⋯ marks all use the handler built from actionMsg.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(m: Message, actionMsg: MutableState<Message?>,
                       photoMsg: MutableState<Message?>, onOpenPost: (Long) -> Unit) {
    // The recall check comes first, so a recalled message never shows its content, whatever its
    // type.
    if (m.recalled) return CenterNote(if (m.fromMe) "你撤回了一条消息" else "对方撤回了一条消息")
    if (m.type == 90) return CenterNote(m.text)
    val fg = if (m.fromMe) Color.White else TextPrimary
    // Types 2 and 7 get their own tap handlers, built with photoMsg and onOpenPost. Every other
    // type taps through to the actionMsg handler, the same one long press uses.
    val tap: () -> Unit = when (m.type) {
        2 -> ConversationPhotoMsgClick(m, photoMsg)
        7 -> ConversationOpenPostClick(m, onOpenPost)
        else -> ConversationActionMsgClick(m, actionMsg)
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (m.fromMe) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Type 7 taps go to the onOpenPost handler, so a separate ⋯ gives those messages the
        // action handler. It sits on the inner side: left of own bubbles, right of others.
        if (m.fromMe && m.type == 7) Text("⋯", color = TextSecondary, modifier = Modifier.clickable(onClick = ConversationActionMsgClick(m, actionMsg)).padding(8.dp))
        Column(horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start) {
            // Own messages get the brand-blue bubble, except images. An image bubble stays
            // card-coloured and has no padding, so the picture fills it.
            Box(Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(10.dp))
                .background(if (m.fromMe && m.type != 2) BrandBlue else BgCard)
                .combinedClickable(onLongClick = ConversationActionMsgClick(m, actionMsg), onClick = tap)
                .padding(if (m.type == 2) 0.dp else 10.dp)) {
                // Types without a case here fall back to the store's preview text.
                when (m.type) {
                    1 -> Text(m.text, color = fg, fontSize = 15.sp)
                    2 -> NetImage(m.mediaUrl, Modifier.size(140.dp).semantics { contentDescription = "[图片]" }, corner = 10.dp)
                    3 -> Text("🎤 ${m.duration}\"", color = fg, fontSize = 15.sp)
                    6 -> Column {
                        Text("📍 位置", color = fg, fontSize = 13.sp)
                        Text(m.locationName.ifBlank { "${m.latitude}, ${m.longitude}" }, color = fg, fontSize = 15.sp)
                    }
                    7 -> Column {
                        Text("📰 快讯", color = fg, fontSize = 12.sp)
                        Text(m.text, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                    else -> Text(ConversationStore.preview(m), color = fg, fontSize = 15.sp)
                }
            }
            // sending and failed are separate flags and can both show. The failed hint is tappable
            // through the same action handler as long press.
            if (m.sending) Text("发送中…", color = TextHint, fontSize = 11.sp)
            if (m.failed) Text("发送失败，点此重试", color = DangerRed, fontSize = 11.sp, modifier = Modifier.clickable(onClick = ConversationActionMsgClick(m, actionMsg)))
        }
        if (!m.fromMe && m.type == 7) Text("⋯", color = TextSecondary, modifier = Modifier.clickable(onClick = ConversationActionMsgClick(m, actionMsg)).padding(8.dp))
    }
}

/**
 * close runs before act, so the dialog is already dismissed when the action starts.
 */
@Composable
private fun ActionItem(label: String, close: () -> Unit, color: Color = TextPrimary, act: () -> Unit) {
    Text(label, color = color, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable { close(); act() }.padding(vertical = 10.dp))
}

@Composable
fun ConversationScreen(
    conversationId: Long,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenGroup: (Long) -> Unit,
    onOpenPost: (Long) -> Unit,
    onManagePhrases: () -> Unit,
) {
    val context = LocalContext.current
    val id = conversationId
    // conv, msgs and earlier are re-read from the store on every composition. conv may be null,
    // and the title then falls back to 聊天.
    val conv = ConversationStore.get(id)
    val msgs = ConversationStore.messages(id)
    val earlier = ConversationStore.hasMore(id)
    var input by remember { mutableStateOf("") }
    // quick, actionMsg and photoMsg are plain MutableState holders, so MessageRow and the click
    // handlers can set them directly.
    val quick = remember { mutableStateOf(false) }
    val actionMsg = remember { mutableStateOf<Message?>(null) }
    val photoMsg = remember { mutableStateOf<Message?>(null) }
    val listState = rememberLazyListState()
    // Marks this conversation as active in the store while the screen is shown. Disposal,
    // including a change of id, resets it to 0.
    DisposableEffect(id) {
        ConversationStore.setActive(id)
        onDispose { ConversationStore.setActive(0) }
    }
    // Runs once per id. It loads history and shows only errors, then loads quick phrases when the
    // bar list is still empty.
    LaunchedEffect(id) {
        ConversationStore.loadHistory(id) { err -> err?.let { showToast(context, it) } }
        if (QuickPhraseStore.bar().isEmpty()) QuickPhraseStore.load()
    }
    // 最后一条变化（新消息、发送确认）时滚到底部
    val last = msgs.lastOrNull()
    // The index allows for the load-earlier item at the top: 10 messages scroll to index 10 when
    // earlier is true and to 9 when it is false. Keying on msgId as well re-runs the scroll when
    // the last message's msgId changes.
    LaunchedEffect(last?.id, last?.msgId) { if (msgs.isNotEmpty()) listState.scrollToItem(msgs.size - 1 + if (earlier) 1 else 0) }
    // A cancelled pick gives a null uri, and an unreadable file gives null from readPicked. Either
    // way nothing is sent.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val f = uri?.let { readPicked(context, it) } ?: return@rememberLauncherForActivityResult
        ConversationStore.sendImage(id, f.first, f.second, f.third)
    }
    // Granting either the fine or the coarse permission is enough to send.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) sendLastLocation(context, id) else showToast(context, "未获得定位权限")
    }
    val locationPerms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BgLight).imePadding()) {
            ScreenTopBar(conv?.title ?: "聊天", onBack) {
                // Group info is offered only for type 2 conversations and opens their targetId.
                if (conv?.type == 2) TextButton(onClick = { onOpenGroup(conv.targetId) }) { Text("群信息", color = TextPrimary) }
                IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.MoreVert, contentDescription = "聊天设置", tint = TextPrimary) }
            }
            // Banner states 1 and 2 draw warnings. Any other value draws nothing.
            when (NetState.chatBannerState()) {
                1 -> Text("连接中断，正在重新连接…", color = TextSecondary, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF4E5)).padding(horizontal = 16.dp, vertical = 6.dp))
                2 -> Text("网络连接已断开，请检查网络", color = DangerRed, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFFFECEC)).padding(horizontal = 16.dp, vertical = 6.dp))
            }
            // Only an explicit true shows the hint, so a missing entry counts as not typing.
            if (ConversationStore.typing[id] == true) Text("对方正在输入…", color = TextSecondary, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp))
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // A custom background image fills the same box, underneath the message list.
                if (conv != null && conv.background.isNotBlank()) NetImage(conv.background, Modifier.fillMaxSize())
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    if (earlier) item { conversationLoadEarlierItem(id) }
                    // The key joins id, clientMsgId and msgId, so a row gets a new key when any of
                    // them changes.
                    items(msgs, key = { "${it.id}/${it.clientMsgId}/${it.msgId}" }) { m -> MessageRow(m, actionMsg, photoMsg, onOpenPost) }
                }
            }
            // 列表内容读取本次组合时的值（后台线程可能同时改动仓库）
            val phrases = QuickPhraseStore.bar()
            LazyRow(Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The first item toggles the expanded quick-phrase panel through quick.
                item { conversationQuickItem(quick) }
                // Tapping a bar phrase passes it to ConversationSendTextClick for this
                // conversation.
                items(phrases) { p ->
                    Text(p, color = TextPrimary, fontSize = 13.sp, maxLines = 1,
                        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(CardGray)
                            .clickable(onClick = ConversationSendTextClick(id, p)).padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
            // The expanded panel lists every entry from QuickPhraseStore.all, not only the bar
            // phrases. Tapping one sends it and collapses the panel, and 管理 collapses the panel
            // before navigating.
            if (quick.value) Column(Modifier.fillMaxWidth().background(BgCard)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("快捷语", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { quick.value = false; onManagePhrases() }) { Text("管理", color = BrandBlue) }
                    TextButton(onClick = { quick.value = false }) { Text("收起", color = TextSecondary) }
                }
                if (QuickPhraseStore.all().isEmpty()) Text("暂无快捷语", color = TextHint, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                // Each entry is destructured as a pair, and only its second value is shown and
                // sent.
                QuickPhraseStore.all().forEach { (_, p) ->
                    Text(p, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable {
                        ConversationSendTextClick(id, p)(); quick.value = false
                    }.padding(horizontal = 16.dp, vertical = 10.dp))
                }
            }
            Row(Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { pickImage.launch("image/*") }) { Text("图片", color = TextPrimary) }
                // If either location permission is already granted, the location is sent at once.
                // Otherwise both are requested, and the askLocation callback decides.
                TextButton(onClick = {
                    if (locationPerms.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) sendLastLocation(context, id)
                    else askLocation.launch(locationPerms)
                }) { Text("位置", color = TextPrimary) }
                // Every non-empty edit calls sendTyping for this conversation. Clearing the field
                // does not.
                OutlinedTextField(input, { input = it; if (it.isNotEmpty()) ConversationStore.sendTyping(id) },
                    label = { Text("输入消息") }, maxLines = 4, modifier = Modifier.weight(1f))
                // The field is cleared only when it held non-blank text, so whitespace-only input
                // stays in place.
                TextButton(onClick = { ConversationSendTextClick(id, input)(); if (input.isNotBlank()) input = "" }) { Text("发送", color = BrandBlue) }
            }
        }
        // The viewer is drawn after the column inside the Box, so it covers the whole screen.
        // Tapping anywhere closes it, and 更多操作 hands the message to the action dialog.
        photoMsg.value?.let { m ->
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { photoMsg.value = null }, contentAlignment = Alignment.Center) {
                NetImage(m.mediaUrl, Modifier.fillMaxWidth().height(360.dp).semantics { contentDescription = "大图" })
                Row(Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
                    TextButton(onClick = { photoMsg.value = null; actionMsg.value = m }) { Text("更多操作", color = Color.White) }
                    TextButton(onClick = { photoMsg.value = null }) { Text("关闭", color = Color.White) }
                }
            }
        }
        // The dialog's only button just closes it. The actions are listed as its content, and each
        // one closes the dialog before acting.
        actionMsg.value?.let { m ->
            val close = { actionMsg.value = null }
            InlineDialog("消息操作", ConversationStore.preview(m), "关闭", onConfirm = close, dismissText = null) {
                Column(Modifier.padding(top = 8.dp)) {
                    // Recall is offered only when canRecall allows it. Collecting is offered only
                    // once msgId is non-blank, and retry only while the message is failed or
                    // sending. Delete is always listed.
                    if (ConversationStore.canRecall(m)) ActionItem("撤回", close) { ConversationStore.recall(m) { err -> err?.let { showToast(context, it) } } }
                    if (m.msgId.isNotBlank()) ActionItem("收藏", close) { ConversationStore.collect(m) { err -> showToast(context, err ?: "已收藏") } }
                    if (m.failed || m.sending) ActionItem("重试", close) { ConversationStore.retry(m) }
                    ActionItem("删除", close, DangerRed) { ConversationStore.deleteLocal(m) }
                }
            }
        }
    }
}

// ============================ 聊天设置 ============================

@Composable
fun ChatSettingsScreen(conversationId: Long, onBack: () -> Unit, onExit: () -> Unit) {
    val context = LocalContext.current
    val id = conversationId
    // 清空后会话会移出列表：标题和头像沿用最后见到的那份
    val live = ConversationStore.get(id)
    // SideEffect runs after each composition that saw a live conversation, so kept holds the last
    // non-null copy. remember(id) starts over when the id changes.
    val kept = remember(id) { mutableStateOf(live) }
    if (live != null) SideEffect { kept.value = live }
    val conv = live ?: kept.value
    var confirm by remember { mutableStateOf<String?>(null) }
    var reporting by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf<String?>(null) }
    // Keyed on the store's lastError. A new error is toasted and reset to null, which re-runs the
    // effect with null, and that run does nothing.
    LaunchedEffect(SettingsStore.lastError) { SettingsStore.lastError?.let { showToast(context, it); SettingsStore.lastError = null } }
    // Reads the picked image, uploads it with ApiService.uploadMedia inside Api.run and stores the
    // returned url as the background. A null url shows 上传失败, and the second callback toasts
    // whatever it receives.
    val pickBg = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val f = uri?.let { readPicked(context, it) } ?: return@rememberLauncherForActivityResult
        Api.run({ d ->
            val url = ApiService.uploadMedia(f.first, f.second, f.third)
            d { if (url == null) showToast(context, "上传失败") else { ConversationStore.setBackground(id, url); showToast(context, "已设置聊天背景") } }
        }) { showToast(context, it) }
    }
    Box(Modifier.fillMaxSize().background(BgLight)) {
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                ScreenTopBar("聊天设置", onBack)
                Row(Modifier.fillMaxWidth().background(BgCard).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    ConvAvatar(conv); Spacer(Modifier.width(12.dp))
                    Text(conv?.title ?: "聊天", color = TextPrimary, fontSize = 16.sp)
                }
                Spacer(Modifier.height(10.dp))
                // The switches show the current flags and treat a null conversation as off.
                SwitchRow("置顶聊天", conv?.pinned == true) { ConversationStore.setPinned(id, it) }
                DividerLine()
                SwitchRow("消息免打扰", conv?.muted == true) { ConversationStore.setMuted(id, it) }
                Spacer(Modifier.height(10.dp))
                // The reset row appears only while a background is set.
                val hasBg = conv?.background?.isNotBlank() == true
                SettingsRow("设置聊天背景", value = if (hasBg) "已设置" else "默认") { pickBg.launch("image/*") }
                if (hasBg) {
                    DividerLine()
                    // Calls resetChatBackground, then runs ConversationStore.sync before the
                    // success toast.
                    SettingsRow("恢复默认背景") {
                        Api.run({ d ->
                            resetChatBackground(id, d)
                            ConversationStore.sync()
                            d { showToast(context, "已恢复默认背景") }
                        }) { showToast(context, it) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Clear and delete only set confirm. The dialog at the bottom acts on it.
                SettingsRow("清空聊天记录") { confirm = "clear" }
                DividerLine()
                // Toggles the report panel. The row's value reads 收起 while the panel is open.
                SettingsRow("投诉", value = if (reporting) "收起" else "") { reporting = !reporting }
                if (reporting) Column(Modifier.fillMaxWidth().background(BgCard).padding(bottom = 12.dp)) {
                    // Tapping a reason selects it. reason holds one value, so only one can be
                    // chosen.
                    SettingsStore.reportReasons.forEach { r ->
                        Row(Modifier.fillMaxWidth().clickable { reason = r }.padding(horizontal = 24.dp, vertical = 10.dp)) {
                            Text(r, color = if (reason == r) BrandBlue else TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            if (reason == r) Text("✓", color = BrandBlue, fontSize = 15.sp)
                        }
                    }
                    // Disabled until a reason is picked, and the elvis return still guards against
                    // a null reason. On success the panel closes and the choice is cleared.
                    PrimaryButton("提交举报", Modifier.padding(horizontal = 16.dp), enabled = reason != null) {
                        val r = reason ?: return@PrimaryButton
                        Api.run({ d -> chatSettingsReportAction(id, r, d); d { reporting = false; reason = null; showToast(context, "举报已提交") } }) { showToast(context, it) }
                    }
                }
                Spacer(Modifier.height(24.dp))
                Text("删除聊天", color = DangerRed, fontSize = 16.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().background(BgCard).clickable { confirm = "delete" }.padding(vertical = 14.dp))
            }
        }
        // confirm holds "clear" or "delete", and any value other than "clear" is handled as
        // delete. Clearing keeps the user on this page, which is why the header falls back to
        // kept. Deleting calls onExit only when the store reports no error.
        confirm?.let { what ->
            val clear = what == "clear"
            InlineDialog(if (clear) "清空聊天记录" else "删除聊天", if (clear) "确定清空与该会话的全部聊天记录？" else "删除后该聊天将从消息列表移除",
                if (clear) "清空" else "删除", onConfirm = {
                    confirm = null
                    if (clear) ConversationStore.clearMessages(id) { err -> showToast(context, err ?: "聊天记录已清空") }
                    else ConversationStore.removeConversation(id) { err -> if (err != null) showToast(context, err) else { showToast(context, "已删除"); onExit() } }
                }, onDismiss = { confirm = null })
        }
    }
}
