/*
 * Builds the sign-in and onboarding screens: phone entry, SMS code login, choosing among accounts
 * bound to one phone, creating an account, setting a password and filling in a profile. Each
 * screen keeps its input in remembered Compose state. Most of them check that input locally with
 * the shared rules at the top (phone pattern, password length and match, real calendar date)
 * before passing it to a caller callback or an AuthFlow call. Screens that wait on AuthFlow set a
 * busy or sending flag before the call and clear it in its callback, so their button stays
 * disabled in between. Moving between screens is left to the callbacks the caller supplies.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.privazo.app.data.Account
import com.privazo.app.data.ApiService
import com.privazo.app.data.AuthFlow
import com.privazo.app.data.BoundAccount
import com.privazo.app.data.Fingerprint
import com.privazo.app.data.SettingsStore
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.AuthGradientEnd
import com.privazo.app.ui.theme.AuthGradientMid
import com.privazo.app.ui.theme.AuthGradientStart
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.BrandBlue
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary
import com.privazo.app.ui.theme.textHint
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The whole string must be 5 to 15 digits and nothing else, so a leading + or an inner space
 * fails. For example "12345" passes, while "1234" and "+8612345" do not. Callers trim before
 * matching.
 */
private val phoneRule = Regex("^\\d{5,15}$")
/**
 * Checks only the yyyy-MM-dd shape. "2023-02-30" passes here and is rejected later by the strict
 * parse in isValidDate.
 */
private val birthdayRule = Regex("^\\d{4}-\\d{2}-\\d{2}$")
/**
 * Avatar options for the profile screen. The first entry is the default when the account has no
 * emoji.
 */
private val emojiChoices = listOf("🙂", "😎", "🐱", "🐶", "🦊", "🐼", "🌟", "🚀")

/** 密码规则：至少 6 位且两次一致；返回错误信息，通过时返回 null。 */
private fun passwordRuleError(pwd: String, confirm: String): String? = when {
    // Length is checked before equality, so "abc" with "abd" reports the length error, not the
    // mismatch.
    pwd.length < 6 -> "密码至少 6 位"
    pwd != confirm -> "两次输入的密码不一致"
    else -> null
}

/** 单行输入框；password=true 时隐藏内容。 */
@Composable
private fun AuthField(value: String, onChange: (String) -> Unit, label: String,
                      password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text,
                      modifier: Modifier = Modifier.fillMaxWidth()) {
    // A password field always gets the password keyboard, so the keyboard argument only takes
    // effect when password is false.
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
        modifier = modifier,
    )
}

/** 白底页面骨架：顶栏 + 可滚动内容。 */
@Composable
private fun AuthPage(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {},
                     content: @Composable () -> Unit) {
    // The status-bar inset and IME padding sit on the outer column, so the top bar stays fixed
    // while only the inner column scrolls above the keyboard.
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar(title, onBack, actions = actions)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) { content() }
    }
}

/** 登录页：手机号 + 区号，获取验证码或密码登录。 */
@Composable
fun LoginScreen(
    savedPhone: String,
    onSmsCode: () -> Unit,
    onPhoneSubmit: (phone: String, countryCode: String) -> Unit,
    onPasswordLogin: (phone: String, password: String) -> Unit,
) {
    val context = LocalContext.current
    // savedPhone seeds the field only on first composition. remember has no key, so later changes
    // to the argument are not picked up.
    var phone by remember { mutableStateOf(savedPhone) }
    // The dialling code starts as +86 and is replaced by a tap in the inline list below.
    var cc by remember { mutableStateOf("+86") }
    var pickerOpen by remember { mutableStateOf(false) }
    // Chooses between the password form and the get-code button. The header subtitle and the
    // switch label follow this flag.
    var pwdMode by remember { mutableStateOf(false) }
    var pwd by remember { mutableStateOf("") }
    // Returns the trimmed phone, or null after a toast when it is empty or malformed.
    fun checkedPhone(): String? {
        val p = phone.trim()
        if (p.isEmpty()) { showToast(context, "请输入手机号"); return null }
        if (!phoneRule.matches(p)) { showToast(context, "手机号格式不正确"); return null }
        return p
    }
    Column(Modifier.fillMaxSize().background(Color.White).imePadding().verticalScroll(rememberScrollState())) {
        Column(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(AuthGradientStart, AuthGradientMid, AuthGradientEnd)))
                .windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 24.dp, vertical = 48.dp)
        ) {
            Text("欢迎来到 PrivaZo", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(if (pwdMode) "手机号 + 密码登录" else "未注册的手机号验证后将自动创建账号", color = Color.White, fontSize = 14.sp)
        }
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggles the inline country list. Choosing an entry also closes it.
                TextButton(onClick = { pickerOpen = !pickerOpen }) { Text("$cc ▾", color = TextPrimary) }
                Spacer(Modifier.width(8.dp))
                AuthField(phone, { phone = it }, "手机号", keyboard = KeyboardType.Phone, modifier = Modifier.weight(1f))
            }
            // 区号列表就地展开（不另开弹窗）
            if (pickerOpen) Column(Modifier.fillMaxWidth().background(BgLight)) {
                // Each entry of AuthFlow.countries is destructured into a region label and a code.
                // Tapping a row stores only the code in cc.
                AuthFlow.countries.forEach { (region, code) ->
                    Text("$region $code", color = TextPrimary, fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { cc = code; pickerOpen = false }.padding(horizontal = 16.dp, vertical = 10.dp))
                }
            }
            if (pwdMode) {
                AuthField(pwd, { pwd = it }, "密码", password = true)
                PrimaryButton("登录") {
                    // The phone is validated before the password, so with both fields empty the
                    // user sees only the phone toast. The password is checked only for emptiness,
                    // not against the 6-character rule.
                    val p = checkedPhone() ?: return@PrimaryButton
                    if (pwd.isEmpty()) showToast(context, "请输入密码") else onPasswordLogin(p, pwd)
                }
            } else {
                // Passes the trimmed, validated phone together with the chosen dialling code.
                // Nothing is submitted when checkedPhone returns null.
                PrimaryButton("获取验证码") { checkedPhone()?.let { onPhoneSubmit(it, cc) } }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Switching modes keeps whatever was typed in pwd, so going back to password mode
                // shows it again.
                TextButton(onClick = { pwdMode = !pwdMode }) {
                    Text(if (pwdMode) "使用手机号快捷登录" else "使用密码登录", color = BrandBlue)
                }
                TextButton(onClick = onSmsCode) { Text("短信验证码登录", color = TextSecondary, fontSize = 13.sp) }
            }
            // Shown only when Fingerprint.enabled returns true. Fingerprint.login receives
            // onPasswordLogin as its callback, plus a lambda whose text is shown as a toast.
            if (Fingerprint.enabled(context)) TextButton(onClick = {
                Fingerprint.login(context as FragmentActivity, onPasswordLogin) { showToast(context, it) }
            }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("指纹登录", color = BrandBlue) }
        }
    }
}

/** 短信验证码页：发送验证码（60 秒倒计时）、输入并登录。 */
@Composable
fun SmsCodeScreen(
    phone: String,
    phoneArea: String,
    prebound: String,
    isNewOrLogin: Boolean,
    onLoginResult: (ApiService.LoginResult) -> Unit,
    onSelect: (ApiService.LoginResult) -> Unit,
    onNewAccount: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    // Seconds left before the code can be resent. At 0 the send button can be used again.
    var left by remember { mutableIntStateOf(0) }
    // Set from the second value of the sendSms callback. When true it shows the note below the
    // input row.
    var mock by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Each change of left restarts this effect. While left is positive the effect waits one second
    // and decrements it, which changes the key again. So 60 counts down to 0 over about a minute
    // and then stops.
    LaunchedEffect(left) { if (left > 0) { delay(1000); left -= 1 } }
    AuthPage(if (isNewOrLogin) "登录 / 注册" else "短信验证码登录", onBack) {
        Text("验证码将发送至", color = TextSecondary, fontSize = 14.sp)
        // trim drops the leading space when phoneArea is empty: "" and "12345" give "12345".
        Text("$phoneArea $phone".trim(), color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            AuthField(code, { code = it }, "验证码", keyboard = KeyboardType.Number, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // Disabled during the countdown and while a send is in flight. sending is cleared in
            // the callback on both outcomes, and the countdown starts only when there is no error.
            TextButton(enabled = left == 0 && !sending, onClick = {
                sending = true
                AuthFlow.sendSms(phone, "login") { err, m ->
                    sending = false
                    if (err != null) showToast(context, err) else { mock = m; left = 60 }
                }
            }) { Text(if (left > 0) "${left}s 后重发" else "发送验证码", color = if (left > 0) textHint else BrandBlue) }
        }
        if (mock) Text("模拟通道：验证码见服务端日志", color = TextSecondary, fontSize = 12.sp)
        PrimaryButton("登录", enabled = !busy) {
            // The code is only trimmed and checked for emptiness.
            val c = code.trim()
            if (c.isEmpty()) { showToast(context, "请输入验证码"); return@PrimaryButton }
            busy = true
            // busy is set before the call and cleared first thing in the callback, so the button
            // stays disabled exactly while registerLogin is pending.
            AuthFlow.registerLogin(phone, c) { r, err ->
                busy = false
                // An error takes precedence over any result. A null result with no error does
                // nothing. Otherwise needSelectAccount decides between the account-picker callback
                // and a direct login result.
                when {
                    err != null -> showToast(context, err)
                    r == null -> Unit
                    r.needSelectAccount -> onSelect(r)
                    else -> onLoginResult(r)
                }
            }
        }
        // The new-account shortcut appears only when prebound is not blank.
        if (prebound.isNotBlank()) {
            TextButton(onClick = onNewAccount) { Text("新建账号", color = BrandBlue) }
        }
    }
}

/** 选择账号：一个手机号绑定了多个账号时选一个登录，或新建。 */
@Composable
fun AccountPickerScreen(
    phone: String,
    accounts: List<BoundAccount>,
    onSelect: (BoundAccount) -> Unit,
    onNewAccount: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("选择账号", onBack)
        Text("手机号 $phone 绑定了以下账号", color = TextSecondary, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
        // weight(1f) gives the list the remaining height, so the new-account button below stays at
        // the bottom while the accounts scroll.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Each row passes its own account to onSelect. The trailing slot draws a chevron.
            accounts.forEach { a ->
                BoundAccountRow(a, onClick = { onSelect(a) }) { Text("›", color = TextSecondary, fontSize = 18.sp) }
                DividerLine()
            }
        }
        Box(Modifier.fillMaxWidth().padding(24.dp)) { PrimaryButton("新建账号", onClick = onNewAccount) }
    }
}

/** 绑定账号一行：表情头像、昵称、星号，右侧由调用方给出。 */
@Composable
internal fun BoundAccountRow(a: BoundAccount, enabled: Boolean = true, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    // When enabled is false the row ignores taps but is drawn the same way. The trailing content
    // comes from the caller.
    Row(
        Modifier.fillMaxWidth().background(Color.White).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(BgLight), contentAlignment = Alignment.Center) {
            // A blank emoji or nickname falls back to a default, so neither the avatar nor the
            // name is drawn empty.
            Text(a.emoji.ifBlank { "🙂" }, fontSize = 22.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(a.nickname.ifBlank { "未命名" }, color = TextPrimary, fontSize = 16.sp)
            Text("星号 " + a.starNo, color = TextSecondary, fontSize = 13.sp)
        }
        trailing()
    }
}

/** 新建账号：登录密码 + 可选支付密码。 */
@Composable
fun NewAccountScreen(
    onBack: () -> Unit,
    onSubmit: (password: String, payPassword: String?, done: (String) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    var pwd by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var payPwd by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    AuthPage("新建账号", onBack) {
        AuthField(pwd, { pwd = it }, "登录密码（至少 6 位）", password = true)
        AuthField(confirm, { confirm = it }, "确认密码", password = true)
        AuthField(payPwd, { payPwd = it }, "支付密码（可选，6 位数字）", password = true)
        PrimaryButton("创建并登录", enabled = !busy) {
            // The login-password rules run first. The pay password is validated by SettingsStore
            // only when something was typed, and a blank one is submitted as null.
            passwordRuleError(pwd, confirm)?.let { showToast(context, it); return@PrimaryButton }
            if (payPwd.isNotBlank()) SettingsStore.payPwdRuleError(payPwd)?.let { showToast(context, it); return@PrimaryButton }
            // busy is cleared only inside done, so after a successful submit the button stays
            // disabled.
            busy = true
            // done only reports errors; on success the caller leaves this page.
            onSubmit(pwd, payPwd.ifBlank { null }) { err -> busy = false; showToast(context, err) }
        }
    }
}

/** 设置登录密码；可跳过直接进入。 */
@Composable
fun SetPasswordScreen(onBack: () -> Unit, onProfile: (String) -> Unit, onEnter: () -> Unit) {
    val context = LocalContext.current
    var pwd by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The skip action calls onEnter directly without calling setPassword.
    AuthPage("设置密码", onBack, actions = { TextButton(onClick = onEnter) { Text("跳过", color = TextSecondary) } }) {
        Text("设置密码后可使用手机号 + 密码登录", color = TextSecondary, fontSize = 13.sp)
        AuthField(pwd, { pwd = it }, "密码（至少 6 位）", password = true)
        AuthField(confirm, { confirm = it }, "确认密码", password = true)
        PrimaryButton("完成", enabled = !busy) {
            passwordRuleError(pwd, confirm)?.let { showToast(context, it); return@PrimaryButton }
            busy = true
            // On success the new password is passed to onProfile. On error busy is reset and the
            // message is shown.
            AuthFlow.setPassword(pwd) { err ->
                busy = false
                if (err != null) showToast(context, err) else onProfile(pwd)
            }
        }
    }
}

/** 完善资料：昵称、头像表情、性别、生日。 */
@Composable
fun ProfileSetupScreen(
    onSkip: () -> Unit,
    initial: Account?,
    onSave: (nickname: String, emoji: String, gender: Int, birthday: String) -> Unit,
) {
    val context = LocalContext.current
    var nickname by remember { mutableStateOf(initial?.nickname ?: "") }
    // A blank stored emoji becomes null, so the elvis falls back to the first choice. A null
    // initial gives an empty nickname and birthday and gender 0.
    var emoji by remember { mutableStateOf(initial?.emoji?.ifBlank { null } ?: emojiChoices.first()) }
    var gender by remember { mutableIntStateOf(initial?.gender ?: 0) }
    var birthday by remember { mutableStateOf(initial?.birthday ?: "") }
    // Both the back arrow and the skip action call onSkip.
    AuthPage("完善资料", onSkip, actions = { TextButton(onClick = onSkip) { Text("跳过", color = TextSecondary) } }) {
        AuthField(nickname, { nickname = it }, "昵称")
        Text("选择头像", color = TextSecondary, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current choice is tinted. A tap only updates the emoji state; nothing is saved
            // until the save button is pressed.
            emojiChoices.forEach { e ->
                Box(
                    Modifier.size(36.dp).clip(CircleShape)
                        .background(if (e == emoji) BrandBlue.copy(alpha = 0.15f) else BgLight)
                        .clickable { emoji = e },
                    contentAlignment = Alignment.Center,
                ) { Text(e, fontSize = 18.sp) }
            }
        }
        Text("性别", color = TextSecondary, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Gender is stored as the integer paired with each label here: 0, 1 or 2.
            listOf(0 to "保密", 1 to "男", 2 to "女").forEach { (value, label) ->
                val selected = gender == value
                Text(
                    label, color = if (selected) Color.White else TextPrimary, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(16.dp))
                        .background(if (selected) BrandBlue else Color.White)
                        .border(1.dp, if (selected) BrandBlue else textHint, RoundedCornerShape(16.dp))
                        .clickable { gender = value }.padding(horizontal = 18.dp, vertical = 6.dp),
                )
            }
        }
        AuthField(birthday, { birthday = it }, "生日（yyyy-MM-dd，可选）", keyboard = KeyboardType.Number)
        PrimaryButton("保存") {
            // The nickname is required after trimming. The birthday may be empty; otherwise it
            // must pass isValidDate. onSave receives the trimmed values.
            val nick = nickname.trim()
            val bd = birthday.trim()
            if (nick.isEmpty()) { showToast(context, "请输入昵称"); return@PrimaryButton }
            if (bd.isNotEmpty() && !isValidDate(bd)) { showToast(context, "生日格式应为 yyyy-MM-dd"); return@PrimaryButton }
            onSave(nick, emoji, gender, bd)
        }
    }
}

/** yyyy-MM-dd 且是真实存在的日期。 */
private fun isValidDate(s: String): Boolean = birthdayRule.matches(s) && runCatching {
    // Non-lenient parsing throws on dates that do not exist, such as "2023-02-30" or "2023-13-01",
    // and runCatching turns the throw into false. "2024-02-29" parses. A fixed Locale.US keeps
    // parsing independent of the device locale.
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(s)
}.isSuccess
