/*
 * Builds the settings area: the main list, plus separate pages for font size, youth mode, about,
 * and logout confirmation. Toggles read their values from SettingsStore state functions and write
 * back through its update methods, so the screens themselves hold mostly dialog flags and text
 * inputs. Network work goes through Api.run with a worker block and an error handler, and results
 * are applied through the ui callback it passes in. Turning fingerprint login on requires a
 * password dialog first, while turning it off is immediate and local. Errors that SettingsStore
 * puts in lastError are toasted and then cleared.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.AppState
import com.privazo.app.data.Fingerprint
import com.privazo.app.data.SettingsStore
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.SettingsRow
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.DangerRed
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary
import com.privazo.app.ui.theme.brandBlue

/** 开关行：整行可点，右侧开关。 */
@Composable
internal fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row's toggleable handles clicks and carries the switch role. The Switch has
    // onCheckedChange = null, so it only displays state, and its semantics describe the state in
    // words.
    Row(Modifier.fillMaxWidth().background(BgCard).toggleable(checked, role = Role.Switch, onValueChange = onChange)
        .padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, modifier = Modifier.semantics { contentDescription = if (checked) "已开启" else "已关闭" })
    }
}

/**
 * Vertical gap that separates groups of rows.
 */
@Composable
private fun Gap() = Spacer(Modifier.height(10.dp))

/** 设置 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onFont: () -> Unit, onYouth: () -> Unit, onAbout: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    var lineOpen by remember { mutableStateOf(false) }
    // Empty until the first ping completes. It is also reset whenever a different line is chosen.
    val pingResult = remember { mutableStateOf("") }
    val pinging = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf(false) }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // The fingerprint state is read from Fingerprint once, when this screen first composes.
    // Afterwards only the toggle and the password flow change it.
    val fpState = remember { mutableStateOf(Fingerprint.enabled(context)) }
    val pwdPrompt = remember { mutableStateOf(false) }
    val pwdInput = remember { mutableStateOf("") }
    val pwdErr = remember { mutableStateOf("") }
    // Keyed on lastError, so each new message triggers one toast. Setting it back to null lets the
    // same text show again later.
    LaunchedEffect(SettingsStore.lastError) { SettingsStore.lastError?.let { showToast(context, it); SettingsStore.lastError = null } }
    Box(Modifier.fillMaxSize().background(BgLight)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).verticalScroll(rememberScrollState())) {
            ScreenTopBar("设置", onBack)
            // getOrElse shows an empty value when fontSizeLevel falls outside fontLabels.
            SettingsRow("字体大小", value = SettingsStore.fontLabels.getOrElse(SettingsStore.fontSizeLevel) { "" }, onClick = onFont)
            DividerLine()
            SettingsRow("青少年模式", value = if (SettingsStore.youthModeState()) "已开启" else "未开启", onClick = onYouth)
            Gap()
            SwitchRow("消息已读回执", SettingsStore.readReceiptState()) { SettingsStore.updateReadReceipt(it) }
            DividerLine()
            SwitchRow("在线状态可见", SettingsStore.onlineVisibleState()) { SettingsStore.updateOnlineVisible(it) }
            DividerLine()
            SwitchRow("加好友需要验证", SettingsStore.friendVerifyState()) { SettingsStore.updateFriendVerify(it) }
            DividerLine()
            // Turning the switch on only opens the password prompt; fpState stays false until that
            // flow sets it. Turning it off disables fingerprint login at once and toasts.
            SwitchRow("指纹登录", fpState.value) { on ->
                if (on) { pwdErr.value = ""; pwdPrompt.value = true }
                else { Fingerprint.disable(); fpState.value = false; showToast(context, "指纹登录已关闭") }
            }
            Gap()
            // The row label falls back to 默认线路 when lineIndex is out of range. Tapping the row
            // expands or collapses the choices.
            SettingsRow("线路", value = SettingsStore.lines.getOrNull(SettingsStore.lineIndex)?.name ?: "默认线路") { lineOpen = !lineOpen }
            // Picking a line also clears the old ping result, since that result measured the
            // previous line.
            if (lineOpen) SettingsStore.lines.forEachIndexed { i, l ->
                Row(Modifier.fillMaxWidth().background(BgCard).selectable(i == SettingsStore.lineIndex) { SettingsStore.setLine(i); pingResult.value = "" }
                    .padding(horizontal = 32.dp, vertical = 12.dp)) {
                    Text(l.name, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    if (i == SettingsStore.lineIndex) Text("✓", color = brandBlue, fontSize = 15.sp)
                }
            }
            DividerLine()
            Row(Modifier.fillMaxWidth().background(BgCard).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows 测速中… while a ping runs, otherwise the last result, which is empty before
                // the first run.
                Text("线路延迟  " + if (pinging.value) "测速中…" else pingResult.value, color = TextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // Disabled while pinging so runs cannot overlap. The failure handler resets the
                // flag and toasts. On success, settingsScreenPingLine gets a function that runs
                // its argument on ui, along with both holders.
                TextButton(enabled = !pinging.value, onClick = {
                    pinging.value = true
                    Api.run({ ui -> settingsScreenPingLine(pingResult, pinging) { f -> ui { f() } } }, { pinging.value = false; showToast(context, it) })
                }) { Text("测速", color = brandBlue) }
            }
            Gap()
            // Shows the installed version name prefixed with v; tapping requests an update check.
            SettingsRow("检查更新", value = "v${AppState.localVersionName}") { AppState.checkUpdate(true) }
            DividerLine()
            SettingsRow("意见反馈") { feedback.value = true }
            DividerLine()
            SettingsRow("关于", onClick = onAbout)
            Gap()
            Text("退出登录", color = DangerRed, fontSize = 16.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().background(BgCard).clickable(onClick = onLogout).padding(vertical = 15.dp))
            Spacer(Modifier.height(24.dp))
        }
        // onConfirm does not close the dialog itself. The feedback flag is handed to
        // submitFeedback along with both fields, so closing on success is up to that call.
        // Failures only toast.
        if (feedback.value) InlineDialog("意见反馈", "", "提交", onConfirm = {
            Api.run({ ui -> submitFeedback(content, contact, context, feedback, ui) }, { showToast(context, it) })
        }, onDismiss = { feedback.value = false }) {
            OutlinedTextField(content, { content = it }, label = { Text("反馈内容") }, minLines = 3)
            OutlinedTextField(contact, { contact = it }, label = { Text("联系方式（选填）") }, singleLine = true)
        }
        // Dismissing also clears the typed password so it is not prefilled next time.
        if (pwdPrompt.value) {
            // The fingerprint flow receives the host as a FragmentActivity. The cast throws if the
            // screen is hosted by any other kind of context.
            val act = context as FragmentActivity
            // Confirm clears the previous error and passes the password and every dialog holder to
            // loginWithPasswordAndEnableFingerprint. A failure writes its message into pwdErr,
            // which appears under the field instead of as a toast.
            InlineDialog("开启指纹登录", "请输入登录密码以验证身份", "确定", onConfirm = {
                pwdErr.value = ""
                Api.run({ ui -> loginWithPasswordAndEnableFingerprint(pwdInput.value, act, context, pwdErr, fpState, pwdPrompt, pwdInput, ui) },
                    { pwdErr.value = it })
            }, onDismiss = { pwdPrompt.value = false; pwdInput.value = "" }) {
                OutlinedTextField(pwdInput.value, { pwdInput.value = it }, label = { Text("登录密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                if (pwdErr.value.isNotEmpty()) Text(pwdErr.value, color = DangerRed, fontSize = 13.sp)
            }
        }
    }
}

/** 字体大小：选一档，全应用文字随之缩放。 */
@Composable
fun FontSizeScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("字体大小", onBack)
        Text("预览：你好，欢迎来到 PrivaZo 星球", color = TextPrimary, fontSize = 16.sp,
            modifier = Modifier.fillMaxWidth().background(BgCard).padding(20.dp))
        Gap()
        // A label's position is the level passed to setFontLevel, and the check mark follows
        // fontSizeLevel.
        SettingsStore.fontLabels.forEachIndexed { i, label ->
            Row(Modifier.fillMaxWidth().background(BgCard).selectable(i == SettingsStore.fontSizeLevel) { SettingsStore.setFontLevel(i) }
                .padding(horizontal = 16.dp, vertical = 14.dp)) {
                Text(label, color = TextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                if (i == SettingsStore.fontSizeLevel) Text("✓", color = brandBlue, fontSize = 16.sp)
            }
            DividerLine()
        }
    }
}

/** 青少年模式：规则说明，凭密码开启 / 关闭。 */
@Composable
fun YouthModeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // on is read from SettingsStore on each composition. It sets the labels and the direction of
    // the request: a request to enable when off, and to disable when on.
    val on = SettingsStore.youthModeState()
    var pwd by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // The rules text is fetched only when blank. The error handler is empty, so a failure
        // leaves it blank without a message.
        if (SettingsStore.teenRules.isBlank()) Api.run({ ui -> val t = ApiService.text("teen_rules"); ui { SettingsStore.teenRules = t } }, {})
    }
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars).verticalScroll(rememberScrollState())) {
        ScreenTopBar("青少年模式", onBack)
        Column(Modifier.padding(20.dp)) {
            Text(if (on) "青少年模式已开启" else "青少年模式未开启", color = TextPrimary, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            Text(SettingsStore.teenRules, color = TextSecondary, fontSize = 14.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(20.dp))
            // When teenEnabled is false, only a notice is shown, with no password field or button.
            if (!SettingsStore.teenEnabled) Text("青少年模式暂未开放", color = TextSecondary, fontSize = 14.sp)
            else {
                // The password is sent exactly as typed; the numeric keyboard is only an input
                // hint.
                OutlinedTextField(pwd, { pwd = it }, label = { Text(if (on) "开启时设置的密码" else "设置密码（4-6位数字）") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                PrimaryButton(if (on) "关闭青少年模式" else "开启青少年模式") {
                    // Requests the opposite of on. If teenMode returns null, the requested value
                    // is assumed; for example on = false with a null reply gives now = true. The
                    // store, the field and the toast are then updated together on ui.
                    Api.run({ ui ->
                        val now = ApiService.teenMode(!on, pwd) ?: !on
                        ui { SettingsStore.updateYouthMode(now); pwd = ""; showToast(context, if (now) "青少年模式已开启" else "青少年模式已关闭") }
                    }, { showToast(context, it) })
                }
            }
        }
    }
}

/** 关于：版本与检查更新。 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    var about by remember { mutableStateOf("") }
    // Fetched once. The error handler is empty, so a failure leaves about blank, and the
    // isNotBlank check below then hides it.
    LaunchedEffect(Unit) { Api.run({ ui -> val t = ApiService.text("about"); ui { about = t } }, {}) }
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("关于", onBack)
        Column(Modifier.fillMaxWidth().padding(vertical = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("PrivaZo", color = brandBlue, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Shows both the version name and the version code from AppState.
            Text("版本 ${AppState.localVersionName}（${AppState.localVersionCode}）", color = TextSecondary, fontSize = 14.sp)
            if (about.isNotBlank()) Text(about, color = TextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(20.dp))
        }
        // Shows 最新 plus latestVersion once it is known, otherwise nothing.
        SettingsRow("检查更新", value = AppState.latestVersion?.let { "最新 $it" } ?: "") { AppState.checkUpdate(true) }
    }
}

/** 退出登录：确认后交给 onLogout。 */
@Composable
fun LogoutScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    var confirm by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(BgLight)) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            ScreenTopBar("退出登录", onBack)
            Text("退出后将清除本机上该账号的本地数据，再次使用需要重新登录。", color = TextSecondary, fontSize = 14.sp, lineHeight = 22.sp,
                modifier = Modifier.padding(24.dp))
            // The button only opens the confirmation; it does not log out by itself.
            PrimaryButton("确认退出", Modifier.padding(horizontal = 24.dp)) { confirm = true }
        }
        // Confirm hides the dialog before handing off to onLogout. Dismissing changes nothing.
        if (confirm) InlineDialog("退出登录", "确定要退出当前账号吗？", "退出", onConfirm = { confirm = false; onLogout() }, onDismiss = { confirm = false })
    }
}
