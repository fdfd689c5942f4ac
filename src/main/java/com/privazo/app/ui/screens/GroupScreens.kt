package com.privazo.app.ui.screens

import android.content.Context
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.ConversationStore
import com.privazo.app.data.FriendStore
import com.privazo.app.data.GroupInfo
import com.privazo.app.data.GroupNotice
import com.privazo.app.data.GroupStore
import com.privazo.app.data.SettingsStore
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.QrContent
import com.privazo.app.ui.components.QrImage
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.SettingsRow
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.BrandBlue
import com.privazo.app.ui.theme.DangerRed
import com.privazo.app.ui.theme.TextPrimary

// ---- 我的群聊 ----

@Composable
fun GroupListScreen(onBack: () -> Unit, onOpenGroup: (Long, Long) -> Unit) {
    val context = LocalContext.current
    var groups by remember { mutableStateOf<List<GroupInfo>?>(null) }
    LaunchedEffect(Unit) {
        Api.run({ ui -> val l = ApiService.myGroups(); ui { groups = l } }) { showToast(context, it); groups = emptyList() }
    }
    Column(Modifier.fillMaxSize().background(BgLight)) {
        ScreenTopBar("群聊", onBack)
        val list = groups
        if (list == null) EmptyHint("加载中…") else if (list.isEmpty()) EmptyHint("还没有加入群聊")
        LazyColumn {
            items(list.orEmpty(), key = { it.id }) { g ->
                // 点行进会话；「群资料」以会话 id 0 打开群信息
                PersonRow("👥", "", g.name, "${g.memberCount} 人", onClick = { onOpenGroup(g.id, g.conversationId) }) {
                    ActionText("群资料") { onOpenGroup(g.id, 0L) }
                }
                DividerLine(Modifier.padding(start = 70.dp))
            }
        }
    }
}

// ---- 发起群聊 ----

@Composable
fun CreateGroupScreen(onBack: () -> Unit, onCreated: (Long) -> Unit) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    val picked = remember { mutableStateListOf<Long>() }
    LaunchedEffect(Unit) { Api.run({ FriendStore.sync() }) {} }
    Column(Modifier.fillMaxSize().background(BgLight)) {
        ScreenTopBar("发起群聊", onBack) {
            ActionText("创建(${picked.size})") {
                ConversationStore.createGroup(name.trim(), picked.toList()) { g, err ->
                    when {
                        err != null -> showToast(context, err)
                        g == null -> showToast(context, "创建失败")
                        else -> { showToast(context, "群聊已创建"); onCreated(g.conversationId) }
                    }
                }
            }
        }
        InputField("群名称（可不填）", name, { name = it }, Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 16.dp, vertical = 6.dp))
        Text("选择好友", color = TextPrimary, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
        if (FriendStore.friends.isEmpty()) EmptyHint("还没有好友")
        val friends = FriendStore.friends
        LazyColumn(Modifier.weight(1f)) {
            items(friends, key = { it.id }) { f ->
                PickRow(f.displayName, f.id in picked) { if (f.id in picked) picked.remove(f.id) else picked.add(f.id) }
            }
        }
    }
}

@Composable
private fun PickRow(name: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(BgCard).clickable(onClick = onToggle).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null, modifier = Modifier.padding(8.dp))
        Text(name, color = TextPrimary, fontSize = 16.sp)
    }
}

// ---- 群聊信息 ----

/** 重新拉取群详情与群通知；群已不可见时提示并返回。 */
internal fun reloadGroupInfo(
    groupId: Long,
    context: Context,
    onBack: () -> Unit,
    loadingState: MutableState<Boolean>,
    infoState: MutableState<GroupInfo?>,
    nameTextState: MutableState<String>,
    noticeTextState: MutableState<String>,
    noticesState: MutableState<List<GroupNotice>>,
) {
    loadingState.value = true
    GroupStore.detail(groupId) { info, err ->
        loadingState.value = false
        if (info == null) { showToast(context, err ?: "群聊不存在"); onBack() }
        else { infoState.value = info; nameTextState.value = info.name; noticeTextState.value = info.notice }
    }
    GroupStore.notices(groupId) { list, _ -> noticesState.value = list }
}

@Composable
fun GroupInfoScreen(groupId: Long, onBack: () -> Unit, onOpenProfile: (Long) -> Unit) {
    val context = LocalContext.current
    val infoState = remember { mutableStateOf<GroupInfo?>(null) }
    val noticesState = remember { mutableStateOf<List<GroupNotice>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val nameTextState = remember { mutableStateOf("") }
    val noticeTextState = remember { mutableStateOf("") }
    val complaintState = remember { mutableStateOf(false) }
    val confirmLeaveState = remember { mutableStateOf(false) }
    val confirmDismissState = remember { mutableStateOf(false) }
    // add / name / notice / nick / qr
    var dialog by remember { mutableStateOf("") }
    var nick by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    val picked = remember { mutableStateListOf<Long>() }
    val reload = { reloadGroupInfo(groupId, context, onBack, loadingState, infoState, nameTextState, noticeTextState, noticesState) }
    val done: (String?, String) -> Unit = { err, ok -> showToast(context, err ?: ok); if (err == null) reload() }
    val left: (String?, String) -> Unit = { err, ok -> if (err != null) showToast(context, err) else { showToast(context, ok); onBack() } }
    LaunchedEffect(groupId) { reload() }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BgLight).verticalScroll(rememberScrollState())) {
            val g = infoState.value
            ScreenTopBar(if (g == null) "群聊信息" else "群聊信息（${g.memberCount}）", onBack)
            if (g == null) EmptyHint(if (loadingState.value) "加载中…" else "群聊不存在") else {
                g.members.forEach { m ->
                    PersonRow(m.user.face, m.user.avatar, GroupStore.memberName(m) + if (m.isMe) "（我）" else "",
                        when (m.role) { 2 -> "群主"; 1 -> "管理员"; else -> "成员" },
                        onClick = if (m.isMe) null else ({ onOpenProfile(m.user.id) })) {
                        if (g.iAmAdmin && !m.isMe && m.role < g.myRole) ActionText("移出", DangerRed) {
                            GroupStore.removeMember(groupId, m.user.id) { done(it, "已移出 ${GroupStore.memberName(m)}") }
                        }
                    }
                    DividerLine(Modifier.padding(start = 70.dp))
                }
                val me = g.members.firstOrNull { it.isMe }
                if (me == null) EmptyHint("你还不是该群成员") else {
                    SettingsRow("添加成员", "➕") { picked.clear(); dialog = "add" }
                    Spacer(Modifier.height(10.dp))
                    SettingsRow("群名称", "🏷", value = g.name) { nameTextState.value = g.name; dialog = "name" }
                    DividerLine(Modifier.padding(start = 16.dp))
                    SettingsRow("群号", "#️⃣", value = g.groupNo, showArrow = false)
                    DividerLine(Modifier.padding(start = 16.dp))
                    SettingsRow("群公告", "📢", value = g.notice.ifBlank { "未设置" }.take(16)) { noticeTextState.value = g.notice; dialog = "notice" }
                    DividerLine(Modifier.padding(start = 16.dp))
                    SettingsRow("我在本群的昵称", "👤", value = me.groupNickname.ifBlank { "未设置" }) { nick = me.groupNickname; dialog = "nick" }
                    DividerLine(Modifier.padding(start = 16.dp))
                    SettingsRow("允许扫码入群", "🔓", value = if (g.qrJoin) "已开启" else "已关闭", showArrow = false) {
                        GroupStore.setQrJoin(groupId, !g.qrJoin) { done(it, if (g.qrJoin) "已关闭扫码入群" else "已开启扫码入群") }
                    }
                    DividerLine(Modifier.padding(start = 16.dp))
                    SettingsRow("群二维码", "🔳") { dialog = "qr" }
                    Spacer(Modifier.height(10.dp))
                    GroupInfoSettingsRows(g, context, groupId, onBack, infoState, noticesState, loadingState,
                        nameTextState, noticeTextState, complaintState)
                    Spacer(Modifier.height(10.dp))
                    Column(Modifier.background(BgCard)) { GroupInfoLeaveRows(g, confirmLeaveState, confirmDismissState) }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
        val g = infoState.value
        val close = { dialog = "" }
        when {
            g == null -> {}
            dialog == "add" -> {
                val candidates = FriendStore.friends.filter { f -> g.members.none { it.user.id == f.id } }
                InlineDialog("添加成员", if (candidates.isEmpty()) "没有可邀请的好友" else "选择要邀请的好友", "邀请", onConfirm = {
                    close(); GroupStore.addMembers(groupId, picked.toList()) { n, err -> done(err, "已邀请 $n 人入群") }
                }, onDismiss = close) {
                    candidates.forEach { f -> PickRow(f.displayName, f.id in picked) { if (f.id in picked) picked.remove(f.id) else picked.add(f.id) } }
                }
            }
            dialog == "name" -> InlineDialog("修改群名称", "", "保存", onConfirm = {
                close(); GroupStore.rename(groupId, nameTextState.value.trim()) { done(it, "群名称已修改") }
            }, onDismiss = close) { InputField("群名称", nameTextState.value, { nameTextState.value = it }) }
            dialog == "notice" -> InlineDialog("编辑群公告", "", "发布", onConfirm = {
                close(); GroupStore.updateNotice(groupId, noticeTextState.value.trim()) { done(it, "群公告已更新") }
            }, onDismiss = close) { InputField("群公告内容", noticeTextState.value, { noticeTextState.value = it }) }
            dialog == "nick" -> InlineDialog("我在本群的昵称", "", "保存", onConfirm = {
                close(); GroupStore.setMyNickname(groupId, nick.trim()) { done(it, "群昵称已保存") }
            }, onDismiss = close) { InputField("群昵称", nick, { nick = it }) }
            dialog == "qr" -> InlineDialog(g.name, "群号 ${g.groupNo}，扫一扫二维码加入群聊", "关闭", onConfirm = close, dismissText = null) {
                Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) { QrImage(QrContent.group(g.groupNo)) }
            }
            complaintState.value -> InlineDialog("投诉该群", "请选择投诉原因", "提交", onConfirm = {
                complaintState.value = false
                Api.run({ ui -> chatSettingsReportAction(g.conversationId, reason, ui); ui { showToast(context, "已提交投诉，我们会尽快处理") } }) { showToast(context, it) }
            }, onDismiss = { complaintState.value = false }) {
                SettingsStore.reportReasons.forEach { r ->
                    Text((if (r == reason) "● " else "○ ") + r, color = if (r == reason) BrandBlue else TextPrimary, fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { reason = r }.padding(vertical = 8.dp))
                }
            }
            confirmLeaveState.value -> InlineDialog("退出群聊", "退出后将不再接收此群聊的消息", "退出", onConfirm = {
                confirmLeaveState.value = false; GroupStore.quit(groupId) { left(it, "已退出群聊") }
            }, onDismiss = { confirmLeaveState.value = false })
            confirmDismissState.value -> InlineDialog("解散群聊", "解散后所有成员将被移出，且不可恢复", "解散", onConfirm = {
                confirmDismissState.value = false; GroupStore.dismiss(groupId) { left(it, "群聊已解散") }
            }, onDismiss = { confirmDismissState.value = false })
        }
    }
}
