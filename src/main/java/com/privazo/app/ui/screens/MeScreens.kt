package com.privazo.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.Account
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.Session
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.NetImage
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.QrImage
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.SettingsRow
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.CardGray
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary
import java.time.LocalDate
import java.time.Period

/** 头像：有图显示图，否则显示表情。 */
@Composable
private fun AccountAvatar(avatar: String, emoji: String, size: Dp) {
    if (avatar.isNotBlank()) NetImage(avatar, Modifier.size(size), size / 2)
    else Box(Modifier.size(size).clip(CircleShape).background(CardGray), contentAlignment = Alignment.Center) {
        Text(emoji.ifBlank { "🙂" }, fontSize = (size.value / 2).sp)
    }
}

private fun genderLabel(g: Int) = when (g) { 1 -> "男"; 2 -> "女"; else -> "保密" }

/** 由生日（yyyy-MM-dd）算周岁；无效时为 null。 */
private fun ageOf(birthday: String): Int? =
    runCatching { Period.between(LocalDate.parse(birthday.trim()), LocalDate.now()).years }.getOrNull()

/** 我的 */
@Composable
fun MeScreen(
    onOpenProfile: () -> Unit, onOpenAccounts: () -> Unit, onOpenSwitch: () -> Unit, onOpenSettings: () -> Unit,
    onOpenCollect: () -> Unit, onOpenAbout: () -> Unit, onOpenBeans: () -> Unit, onOpenMoments: () -> Unit,
    onOpenScan: () -> Unit, onOpenQuickPhrases: () -> Unit,
) {
    val account = AccountStore.current
    // 每次进入刷新一次资料（星豆等）
    LaunchedEffect(Unit) { Session.silentRefresh(Api.scope) }
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars).verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().background(BgCard).clickable(onClick = onOpenProfile).padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            AccountAvatar(account.avatar, account.emoji, 60.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(account.nickname.ifBlank { "未设置昵称" }, color = TextPrimary, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                Text("星号 ${account.starNo}", color = TextSecondary, fontSize = 13.sp)
                if (account.signature.isNotBlank()) Text(account.signature, color = TextSecondary, fontSize = 13.sp, maxLines = 1)
            }
            Text("›", color = TextSecondary, fontSize = 20.sp)
        }
        Spacer(Modifier.height(10.dp))
        SettingsRow("星豆", "💰", "${account.beans}", onClick = onOpenBeans)
        DividerLine()
        SettingsRow("我的收藏", "⭐", onClick = onOpenCollect)
        DividerLine()
        SettingsRow("快捷短语", "💬", onClick = onOpenQuickPhrases)
        DividerLine()
        SettingsRow("我的动态", "🌠", onClick = onOpenMoments)
        DividerLine()
        SettingsRow("扫一扫", "📷", onClick = onOpenScan)
        Spacer(Modifier.height(10.dp))
        SettingsRow("账号与安全", "🔐", onClick = onOpenAccounts)
        DividerLine()
        SettingsRow("切换账号", "🔄", onClick = onOpenSwitch)
        DividerLine()
        SettingsRow("设置", "⚙️", onClick = onOpenSettings)
        DividerLine()
        SettingsRow("关于", "ℹ️", onClick = onOpenAbout)
        Spacer(Modifier.height(20.dp))
    }
}

/** 个人信息：头像、昵称与表情、个性签名、性别年龄、星号、我的二维码。 */
@Composable
fun ProfileInfoScreen(onBack: () -> Unit, onEditGenderAge: () -> Unit) {
    val context = LocalContext.current
    val account = AccountStore.current
    val nickname = remember(account.nickname) { mutableStateOf(account.nickname) }
    val emoji = remember(account.emoji) { mutableStateOf(account.emoji) }
    val avatarUrl = remember(account.avatar) { mutableStateOf(account.avatar) }
    // 正在编辑的项："nickname" / "signature" / "qr"，空为无
    val editing = remember { mutableStateOf("") }
    var signature by remember { mutableStateOf("") }
    var qr by remember { mutableStateOf<ApiService.QrInfo?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { u -> runCatching { context.contentResolver.openInputStream(u)?.use { it.readBytes() } }.getOrNull() }
            ?: return@rememberLauncherForActivityResult
        // 没有昵称时资料保存不过，只换头像
        Api.run({ ui ->
            if (nickname.value.isBlank()) updateAvatar(bytes, context, ui)
            else profileInfoPickPhoto(bytes, account, nickname, emoji, context, avatarUrl) { f -> ui { f() } }
        }, { showToast(context, it) })
    }
    Box(Modifier.fillMaxSize().background(BgLight)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).verticalScroll(rememberScrollState())) {
            ScreenTopBar("个人信息", onBack)
            Row(Modifier.fillMaxWidth().background(BgCard).clickable { picker.launch("image/*") }.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("头像", color = TextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                AccountAvatar(avatarUrl.value, account.emoji, 52.dp)
                Text("  ›", color = TextSecondary, fontSize = 18.sp)
            }
            DividerLine()
            SettingsRow("昵称", value = "${account.emoji} ${account.nickname}".trim()) { editing.value = "nickname" }
            DividerLine()
            SettingsRow("个性签名", value = account.signature.ifBlank { "未设置" }.take(12)) { signature = account.signature; editing.value = "signature" }
            DividerLine()
            SettingsRow("性别与年龄", value = genderLabel(account.gender) + (ageOf(account.birthday)?.let { " · ${it}岁" } ?: ""), onClick = onEditGenderAge)
            DividerLine()
            SettingsRow("星号", value = account.starNo, showArrow = false)
            DividerLine()
            SettingsRow("我的二维码", "🔳") {
                editing.value = "qr"
                Api.run({ ui -> val q = ApiService.qrcode(); ui { qr = q } }, { showToast(context, it) })
            }
        }
        when (editing.value) {
            "nickname" -> InlineDialog("修改昵称", "", "保存", onConfirm = {
                Session.updateProfile(nickname.value.trim(), emoji.value, account.gender, account.birthday) { err ->
                    if (err != null) showToast(context, err) else { editing.value = ""; showToast(context, "资料已保存") }
                }
            }, onDismiss = { nickname.value = account.nickname; emoji.value = account.emoji; editing.value = "" }) {
                OutlinedTextField(nickname.value, { nickname.value = it }, label = { Text("昵称") }, singleLine = true)
                OutlinedTextField(emoji.value, { emoji.value = it }, label = { Text("表情") }, singleLine = true)
            }
            "signature" -> InlineDialog("个性签名", "", "保存", onConfirm = {
                Api.run({ ui -> saveSignature(signature, context, editing, ui) }, { showToast(context, it) })
            }, onDismiss = { editing.value = "" }) {
                OutlinedTextField(signature, { signature = it }, label = { Text("个性签名") })
            }
            "qr" -> InlineDialog("我的二维码", "扫一扫，加我为好友", "关闭", onConfirm = { editing.value = ""; qr = null }, dismissText = null) {
                Column(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    qr?.let { QrImage(it.content, 180.dp); Text("${it.nickname}  星号 ${it.starNo}", color = TextSecondary, fontSize = 13.sp) }
                        ?: Text("加载中…", color = TextSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/** 性别与生日（年龄由生日算出）。 */
@Composable
fun GenderAgeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val account: Account = AccountStore.current
    var gender by remember { mutableStateOf(account.gender) }
    var birthday by remember { mutableStateOf(account.birthday) }
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("性别与年龄", onBack)
        Text("性别", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 6.dp))
        listOf(1, 2, 0).forEach { g ->
            Row(Modifier.fillMaxWidth().background(BgCard).selectable(gender == g) { gender = g }.padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(genderLabel(g), color = TextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                RadioButton(selected = gender == g, onClick = null)
            }
        }
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(birthday, { birthday = it }, label = { Text("生日（如 1998-05-20）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Text("年龄：" + (ageOf(birthday)?.let { "${it}岁" } ?: "未知"), color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
            PrimaryButton("保存") {
                Session.updateProfile(account.nickname, account.emoji, gender, birthday.trim()) { err ->
                    if (err != null) showToast(context, err) else { showToast(context, "资料已保存"); onBack() }
                }
            }
        }
    }
}
