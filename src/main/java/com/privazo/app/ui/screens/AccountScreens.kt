/*
 * Account and security screens: an overview list, payment password set, change and verify,
 * switching between accounts bound to one phone, phone and login password changes, real-name
 * verification, a device list with remote logout, and account deletion. Each screen keeps its form
 * fields and a busy flag in remembered Compose state. Requests go through Api.run with two
 * lambdas: a request block whose ui callback applies state changes, and an error callback that
 * receives a message. Screens reset the busy flag on both paths. Payment password changes and
 * verifications go through payPasswordAttempt, which keeps a per-account failure count and a
 * lock-until time in Store, so repeated wrong entries lock the feature on this device. Several
 * screens hand their MutableState holders to helpers such as submitPhoneChange or
 * realNameScreenLoad, which write results back into them.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.AppState
import com.privazo.app.data.AuthFlow
import com.privazo.app.data.BoundAccount
import com.privazo.app.data.DeviceInfo
import com.privazo.app.data.SettingsStore
import com.privazo.app.data.Store
import com.privazo.app.data.bool
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.components.SettingsRow
import com.privazo.app.ui.components.bottomSheetTapDismiss
import com.privazo.app.ui.components.bottomSheetTapIgnore
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.components.verifyPayPasswordStep
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.BgLight
import com.privazo.app.ui.theme.BrandBlue
import com.privazo.app.ui.theme.DangerRed
import com.privazo.app.ui.theme.TextHint
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 138****0001 */
private fun maskPhone(p: String) = if (p.length >= 7) p.take(3) + "****" + p.takeLast(4) else p

/**
 * Maps the real-name status code to a label: 1 under review, 2 verified, 3 rejected; 0 and any
 * other value read as not verified.
 */
private fun realNameLabel(s: Int) = when (s) { 1 -> "审核中"; 2 -> "已认证"; 3 -> "未通过"; else -> "未认证" }

/** 单行输入框；password=true 时隐藏内容。 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, password: Boolean = false,
                  keyboard: KeyboardType = KeyboardType.Text, modifier: Modifier = Modifier.fillMaxWidth()) {
    // keyboard only chooses the on-screen layout and does not filter input, so callers filter in
    // onChange, as with sixDigits.
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard), modifier = modifier,
    )
}

/** 灰底页面：顶栏 + 可滚动的表单区。 */
@Composable
private fun AccountPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // imePadding keeps the form above the soft keyboard, and the status-bar inset applied here
    // places ScreenTopBar below it.
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar(title, onBack)
        // content runs in this ColumnScope, so a screen can stop its form early with
        // return@AccountPage and still keep the top bar.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
    }
}

/** 账号与安全：手机号、密码、支付密码、实名、设备、切换账号、注销。 */
@Composable
fun AccountSettingsScreen(
    onBack: () -> Unit,
    onPayPassword: () -> Unit,
    onSwitchAccount: () -> Unit,
    onChangePhone: () -> Unit,
    onDevices: () -> Unit,
    onRealName: () -> Unit,
    onDeleteAccount: () -> Unit,
    onChangePassword: () -> Unit,
) {
    // Phone, password flag and real-name status come from the locally held current account, not
    // from a request on this screen.
    val account = AccountStore.current
    // Both counts show 0 until the load fills them; the error callback is empty, so a failed load
    // silently keeps the zeros.
    val deviceCount = remember { mutableStateOf(0) }
    val accountCount = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { Api.run({ ui -> loadAccountSettingsCounts(deviceCount, accountCount, ui) }) {} }
    Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("账号与安全", onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(10.dp))
            // For example, 13800000001 shows as 138****0001; numbers shorter than 7 characters are
            // shown unmasked.
            SettingsRow("手机号", value = maskPhone(account.phone), onClick = onChangePhone)
            DividerLine()
            SettingsRow("登录密码", value = if (account.hasPassword) "已设置" else "未设置", onClick = onChangePassword)
            DividerLine()
            SettingsRow("支付密码", onClick = onPayPassword)
            DividerLine()
            SettingsRow("实名认证", value = realNameLabel(account.realnameStatus), onClick = onRealName)
            Spacer(Modifier.height(10.dp))
            SettingsRow("登录设备", value = "${deviceCount.value} 台", onClick = onDevices)
            DividerLine()
            SettingsRow("切换账号", value = "${accountCount.value} 个账号", onClick = onSwitchAccount)
            Spacer(Modifier.height(10.dp))
            SettingsRow("注销账号", onClick = onDeleteAccount)
        }
    }
}

// ---------- 支付密码 ----------

private fun payKey(k: String) = "acc.${AccountStore.currentId}.$k"

/** 锁定剩余分钟；未锁定为 0。 */
private fun payLockMinutesLeft(): Int {
    // The lock-until time is in epoch milliseconds and stored per account; a missing key reads 0,
    // which is always in the past.
    val left = Store.prefs.getLong(payKey("pay_lock_until"), 0L) - System.currentTimeMillis()
    // Rounds up to whole minutes: 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2, and 1 ms
    // left still gives 1, so a locked state never reports 0 minutes.
    return if (left > 0) ((left + 59_999) / 60_000).toInt() else 0
}

/**
 * 一次需要支付密码的请求（在 Api.run 的后台块里调用）：锁定中直接拒绝；服务端拒绝时记一次错误，
 * 连续 PAY_LOCK_AFTER 次后本机锁定 PAY_LOCK_MINUTES 分钟；成功清零。返回错误信息，成功为 null；网络错误照常抛出。
 */
private suspend fun payPasswordAttempt(call: () -> Unit): String? {
    // While locked, returns the message without sending anything and without touching the failure
    // count.
    payLockMinutesLeft().takeIf { it > 0 }?.let { return "支付密码已锁定，请 $it 分钟后再试" }
    // The id is taken once before the request, so the counter written afterwards belongs to the
    // account that started the attempt.
    val id = AccountStore.currentId
    return try {
        // verifyPayPasswordStep runs before the actual request; an ApiException from it is counted
        // the same way as one from call.
        verifyPayPasswordStep()
        call()
        Store.putInt(id, "pay_fails", 0)
        null
    } catch (e: Api.ApiException) {
        // Counts consecutive failures: with PAY_LOCK_AFTER of 5, the third failure stores 3 and
        // reports 2 tries left.
        val fails = Store.getInt(id, "pay_fails", 0) + 1
        // On reaching the limit, the count is reset to 0 before the lock is written, so once the
        // lock expires the user gets the full number of tries again.
        if (fails >= SettingsStore.PAY_LOCK_AFTER) {
            Store.putInt(id, "pay_fails", 0)
            // Only the lock time goes through prefs under payKey; the failure count goes through
            // Store.putInt with the account id.
            Store.prefs.edit().putLong(payKey("pay_lock_until"), System.currentTimeMillis() + SettingsStore.PAY_LOCK_MINUTES * 60_000L).apply()
            "支付密码错误次数过多，已锁定 ${SettingsStore.PAY_LOCK_MINUTES} 分钟"
        } else {
            Store.putInt(id, "pay_fails", fails)
            "${e.message}，还可尝试 ${SettingsStore.PAY_LOCK_AFTER - fails} 次"
        }
    }
}

/**
 * Keeps digits only, at most six: an input of 12a3456789 becomes 123456.
 */
private fun sixDigits(s: String) = s.filter { it.isDigit() }.take(6)

/** 支付密码：未设置时设置；已设置时用原密码修改、验证。 */
@Composable
fun PayPasswordScreen(onBack: () -> Unit, onForgot: () -> Unit) {
    val context = LocalContext.current
    var loaded by remember { mutableStateOf(false) }
    var old by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The server's flag decides between set mode and change mode; until it arrives the page
        // shows only a loading text, and a failed load keeps it there with a toast.
        Api.run({ ui -> val b = ApiService.beanAccount(); ui { SettingsStore.setHasPayPwd(b.hasPayPassword); loaded = true } }) { showToast(context, it) }
    }
    // Read on every recomposition, so after setHasPayPwd(true) the page switches to the change
    // form.
    val has = SettingsStore.payPwdState()
    // 新密码的本地规则；通过时返回 null。
    fun newPwdError(): String? = SettingsStore.payPwdRuleError(pwd) ?: if (pwd != confirm) "两次输入的支付密码不一致" else null
    // The Box lets the verify sheet be drawn over the page when sheet is true.
    Box(Modifier.fillMaxSize()) {
        AccountPage("支付密码", onBack) {
            // return@AccountPage leaves only the loading text under the top bar.
            if (!loaded) { Text("加载中…", color = TextSecondary, fontSize = 14.sp); return@AccountPage }
            Text(if (has) "已设置支付密码，用于星豆支付等操作" else "尚未设置支付密码", color = TextSecondary, fontSize = 14.sp)
            if (!has) {
                Field(pwd, { pwd = sixDigits(it) }, "支付密码（6 位数字）", password = true, keyboard = KeyboardType.NumberPassword)
                Field(confirm, { confirm = sixDigits(it) }, "确认支付密码", password = true, keyboard = KeyboardType.NumberPassword)
                // Setting calls setPayPassword directly, not through payPasswordAttempt, so it
                // neither checks nor updates the lock.
                PrimaryButton("设置支付密码", enabled = !busy) {
                    // Local checks run in order: the SettingsStore rule error first, then a
                    // mismatch between the two entries.
                    newPwdError()?.let { showToast(context, it); return@PrimaryButton }
                    // busy disables the button until either callback clears it, which blocks a
                    // second submit while the request runs.
                    busy = true
                    Api.run({ ui ->
                        ApiService.setPayPassword(pwd)
                        // Clears the fields and marks the password as set, which turns this page
                        // into the change form on the next recomposition.
                        ui { busy = false; pwd = ""; confirm = ""; SettingsStore.setHasPayPwd(true); showToast(context, "支付密码已设置") }
                    }) { busy = false; showToast(context, it) }
                }
            } else {
                Field(old, { old = sixDigits(it) }, "原支付密码", password = true, keyboard = KeyboardType.NumberPassword)
                Field(pwd, { pwd = sixDigits(it) }, "新支付密码（6 位数字）", password = true, keyboard = KeyboardType.NumberPassword)
                Field(confirm, { confirm = sixDigits(it) }, "确认新支付密码", password = true, keyboard = KeyboardType.NumberPassword)
                PrimaryButton("修改支付密码", enabled = !busy) {
                    // Check order: old password present, then the new one passes the rules and
                    // matches confirm, then the new one differs from the old.
                    if (old.isEmpty()) { showToast(context, "请输入原支付密码"); return@PrimaryButton }
                    newPwdError()?.let { showToast(context, it); return@PrimaryButton }
                    if (pwd == old) { showToast(context, "新密码不能与原密码相同"); return@PrimaryButton }
                    busy = true
                    Api.run({ ui ->
                        val err = payPasswordAttempt { ApiService.changePayPassword(old, pwd) }
                        ui {
                            busy = false
                            // On error the typed values stay so the user can correct them; only
                            // success clears all three.
                            if (err != null) showToast(context, err)
                            else { old = ""; pwd = ""; confirm = ""; showToast(context, "支付密码已修改") }
                        }
                    }) { busy = false; showToast(context, it) }
                }
                // Opens PayPasswordSheet, which only checks the password and changes nothing.
                TextButton(onClick = { sheet = true }, modifier = Modifier.fillMaxWidth()) { Text("验证支付密码", color = BrandBlue) }
            }
            TextButton(onClick = onForgot, modifier = Modifier.fillMaxWidth()) { Text("忘记支付密码", color = TextSecondary) }
        }
        // Drawn after the page inside the Box, so its scrim covers the form.
        if (sheet) PayPasswordSheet(onDismiss = { sheet = false }, onVerified = { sheet = false; showToast(context, "支付密码验证通过") })
    }
}

/** 底部面板：输入支付密码并验证；点遮罩关闭。 */
@Composable
private fun PayPasswordSheet(onDismiss: () -> Unit, onVerified: () -> Unit) {
    val context = LocalContext.current
    var pwd by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Keyed on onDismiss so taps use the current callback; scrim taps go to bottomSheetTapDismiss,
    // while the panel below installs bottomSheetTapIgnore.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(onDismiss) { bottomSheetTapDismiss(onDismiss) },
        contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(BgCard)
                .pointerInput(Unit) { bottomSheetTapIgnore() }.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("验证支付密码", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Field(pwd, { pwd = sixDigits(it) }, "请输入支付密码", password = true, keyboard = KeyboardType.NumberPassword)
            PrimaryButton("验证", enabled = !busy) {
                // sixDigits already caps input at six, so this check only rejects shorter entries.
                if (pwd.length != 6) { showToast(context, "请输入 6 位支付密码"); return@PrimaryButton }
                busy = true
                Api.run({ ui ->
                    val err = payPasswordAttempt { ApiService.verifyPayPassword(pwd) }
                    // A failed attempt clears the field for a fresh entry; on success, closing is
                    // left to onVerified.
                    ui { busy = false; if (err == null) onVerified() else { pwd = ""; showToast(context, err) } }
                }) { busy = false; showToast(context, it) }
            }
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("取消", color = TextSecondary) }
        }
    }
}

// ---------- 切换账号 ----------

/** 重新拉取同手机号绑定的账号；失败时提示。 */
suspend fun accountSwitchScreenReload(phoneState: MutableState<String?>, accountsState: MutableState<List<BoundAccount>>,
                                      loadedState: MutableState<Boolean>, context: Context) {
    // The fetch runs on IO and the state update on Main, so the MutableState writes happen on the
    // main thread.
    try {
        val b = withContext(Dispatchers.IO) { ApiService.boundAccounts() }
        withContext(Dispatchers.Main) { applyBoundAccounts(b, phoneState, accountsState, loadedState) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure shows its message, or the fallback text when there is none; the states
        // keep their previous values.
        withContext(Dispatchers.Main) { showToast(context, e.message ?: "加载失败") }
    }
}

/** 切换账号：同手机号下的账号，输入密码切换、移除，或登录另一个。 */
@Composable
fun AccountSwitchScreen(onBack: () -> Unit, onSwitchSuccess: () -> Unit) {
    val context = LocalContext.current
    // The holders are plain MutableState objects so they can be passed to
    // accountSwitchScreenReload and removeBoundAccount.
    val phoneState = remember { mutableStateOf<String?>(null) }
    val accountsState = remember { mutableStateOf<List<BoundAccount>>(emptyList()) }
    val loadedState = remember { mutableStateOf(false) }
    // Id of the one expanded row; null means all rows are collapsed.
    var open by remember { mutableStateOf<Long?>(null) }
    var pwd by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<BoundAccount?>(null) }
    LaunchedEffect(Unit) { accountSwitchScreenReload(phoneState, accountsState, loadedState, context) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
            ScreenTopBar("切换账号", onBack)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // Shows a loading text until a load succeeds; a null phone is masked as an empty
                // string.
                Text(if (loadedState.value) "手机号 ${maskPhone(phoneState.value.orEmpty())} 绑定的账号" else "加载中…",
                    color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                // The current account's row is disabled; tapping another row toggles its password
                // panel and clears pwd, so a password typed for one account is never sent for
                // another.
                accountsState.value.forEach { a ->
                    BoundAccountRow(a, enabled = !a.isCurrent, onClick = { open = if (open == a.id) null else a.id; pwd = "" }) {
                        Text(if (a.isCurrent) "当前账号" else "切换 ›", color = if (a.isCurrent) BrandBlue else TextSecondary, fontSize = 14.sp)
                    }
                    if (open == a.id) Column(Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Field(pwd, { pwd = it }, "「${a.nickname}」的登录密码", password = true, keyboard = KeyboardType.Password)
                        Spacer(Modifier.height(10.dp))
                        PrimaryButton("确认切换", enabled = !busy) {
                            if (pwd.isEmpty()) { showToast(context, "请输入登录密码"); return@PrimaryButton }
                            busy = true
                            // The callback receives a result or null, plus an optional error text
                            // used in place of the generic failure message.
                            AuthFlow.switchAccount(a.id, pwd) { r, err ->
                                busy = false
                                if (r == null) { showToast(context, err ?: "切换失败"); return@switchAccount }
                                // Uses the bound phone unless it is null or blank, then falls back
                                // to Api.loginPhone.
                                val phone = phoneState.value?.ifBlank { null } ?: Api.loginPhone
                                // The new login is applied before enterMain, and onSwitchSuccess
                                // runs last, after the toast.
                                AuthFlow.apply(r, phone)
                                AppState.enterMain(phone)
                                showToast(context, "已切换到「${r.nickname}」")
                                onSwitchSuccess()
                            }
                        }
                        // Only opens the confirmation; the removal request is sent from the
                        // dialog.
                        TextButton(onClick = { removing = a }, modifier = Modifier.fillMaxWidth()) { Text("移除该账号", color = DangerRed) }
                    }
                    DividerLine()
                }
            }
            // Leaves the list entirely through AppState.switchToAnother instead of expanding a
            // row.
            Box(Modifier.fillMaxWidth().padding(24.dp)) { PrimaryButton("登录其他账号") { AppState.switchToAnother() } }
        }
        // Confirm hides the dialog and collapses the open row before the request, so a failed
        // removal only shows the error message.
        removing?.let { a ->
            InlineDialog("移除账号", "移除后「${a.nickname}」不再绑定当前手机号，也不能在此切换", "移除", onConfirm = {
                removing = null; open = null
                Api.run({ ui -> removeBoundAccount(a, phoneState, accountsState, loadedState, context, ui) }) { showToast(context, it) }
            }, onDismiss = { removing = null })
        }
    }
}

// ---------- 手机号 / 登录密码 / 实名 ----------

/** 更换手机号：向新手机号发验证码，验证后更换。 */
@Composable
fun ChangePhoneScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val phoneState = remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    val submittingState = remember { mutableStateOf(false) }
    // Resend countdown in seconds; 0 means sending is allowed.
    var left by remember { mutableIntStateOf(0) }
    // Set from the send response's mock flag, with null treated as false; when true, an extra hint
    // appears below the code field.
    var mock by remember { mutableStateOf(false) }
    // Restarts on each change of left: setting 60 waits a second and writes 59, which restarts the
    // effect, and so on until 0, where it stops.
    LaunchedEffect(left) { if (left > 0) { delay(1000); left -= 1 } }
    AccountPage("更换手机号", onBack) {
        Text("当前手机号 ${maskPhone(AccountStore.current.phone)}", color = TextSecondary, fontSize = 14.sp)
        // Trimmed on every change, so leading or trailing spaces never reach the request.
        Field(phoneState.value, { phoneState.value = it.trim() }, "新手机号", keyboard = KeyboardType.Phone)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field(codeState.value, { codeState.value = it.trim() }, "验证码", keyboard = KeyboardType.Number, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // The countdown starts before the request, so the button is disabled at once.
            TextButton(enabled = left == 0, onClick = {
                val p = phoneState.value
                if (p.isEmpty()) { showToast(context, "请输入新手机号"); return@TextButton }
                left = 60
                Api.run({ ui -> val m = ApiService.sendChangePhoneSms(p).bool("mock") ?: false; ui { mock = m; showToast(context, "验证码已发送") } }) {
                    // A failed send resets the countdown to 0 so the user can ask for a code again
                    // immediately.
                    left = 0; showToast(context, it)
                }
            }) { Text(if (left > 0) "${left}s 后重发" else "获取验证码", color = if (left > 0) TextHint else BrandBlue) }
        }
        if (mock) Text("模拟通道：验证码见服务端日志", color = TextSecondary, fontSize = 12.sp)
        // Only emptiness is checked here; the error path clears submittingState, while success is
        // left to submitPhoneChange, which receives the same holder.
        PrimaryButton("确认更换", enabled = !submittingState.value) {
            if (phoneState.value.isEmpty()) { showToast(context, "请输入新手机号"); return@PrimaryButton }
            if (codeState.value.isEmpty()) { showToast(context, "请输入验证码"); return@PrimaryButton }
            submittingState.value = true
            Api.run({ ui -> submitPhoneChange(phoneState, codeState, context, onBack, submittingState, ui) }) {
                submittingState.value = false; showToast(context, it)
            }
        }
    }
}

/** 修改登录密码：原密码（设置过时）+ 新密码两次。 */
@Composable
fun ChangePasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Decides whether the old-password field is shown and required; read from the locally held
    // account.
    val hasOld = AccountStore.current.hasPassword
    val oldState = remember { mutableStateOf("") }
    val pwdState = remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val submittingState = remember { mutableStateOf(false) }
    AccountPage("修改登录密码", onBack) {
        if (hasOld) Field(oldState.value, { oldState.value = it }, "原密码", password = true, keyboard = KeyboardType.Password)
        Field(pwdState.value, { pwdState.value = it }, "新密码（6-20 位）", password = true, keyboard = KeyboardType.Password)
        Field(confirm, { confirm = it }, "确认新密码", password = true, keyboard = KeyboardType.Password)
        PrimaryButton("确认修改", enabled = !submittingState.value) {
            // Check order: old password when one exists, then a non-empty new password, then a
            // matching confirmation.
            if (hasOld && oldState.value.isEmpty()) { showToast(context, "请输入原密码"); return@PrimaryButton }
            if (pwdState.value.isEmpty()) { showToast(context, "请输入新密码"); return@PrimaryButton }
            if (pwdState.value != confirm) { showToast(context, "两次输入的密码不一致"); return@PrimaryButton }
            submittingState.value = true
            Api.run({ ui -> submitPasswordChange(oldState, pwdState, context, onBack, submittingState, ui) }) {
                submittingState.value = false; showToast(context, it)
            }
        }
    }
}

/** 实名认证：显示状态；未认证或未通过时可提交姓名与身份证号。 */
@Composable
fun RealNameScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Starts at 0, the not-verified label, until the load fills it.
    val status = remember { mutableStateOf(0) }
    val name = remember { mutableStateOf("") }
    val maskedId = remember { mutableStateOf("") }
    val inputName = remember { mutableStateOf("") }
    val inputId = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // realNameScreenLoad hands its state writes over as a function f; running f inside ui and
        // then setting loaded means the page leaves the loading state only after the values are in
        // place.
        Api.run({ ui -> realNameScreenLoad(status, name, maskedId) { f -> ui { f(); loaded = true } } }) { showToast(context, it) }
    }
    AccountPage("实名认证", onBack) {
        if (!loaded) { Text("加载中…", color = TextSecondary, fontSize = 14.sp); return@AccountPage }
        Text("认证状态：${realNameLabel(status.value)}", color = TextPrimary, fontSize = 16.sp)
        // Under review (1) or verified (2) shows the stored name and masked id with no form; 0, 3
        // and any other code show the form.
        if (status.value == 1 || status.value == 2) {
            Text("姓名：${name.value}", color = TextSecondary, fontSize = 14.sp)
            Text("身份证号：${maskedId.value}", color = TextSecondary, fontSize = 14.sp)
            return@AccountPage
        }
        Text("实名信息仅用于身份核验，提交后不可修改", color = TextSecondary, fontSize = 13.sp)
        Field(inputName.value, { inputName.value = it }, "真实姓名")
        // The id is trimmed on input; the name is kept as typed but rejected when blank.
        Field(inputId.value, { inputId.value = it.trim() }, "身份证号")
        PrimaryButton("提交认证", enabled = !submitting.value) {
            if (inputName.value.isBlank()) { showToast(context, "请输入真实姓名"); return@PrimaryButton }
            if (inputId.value.isEmpty()) { showToast(context, "请输入身份证号"); return@PrimaryButton }
            submitting.value = true
            // realNameScreenSubmit receives status, name and maskedId and applies its writes
            // through the same ui wrapping; the error path re-enables the button here.
            Api.run({ ui -> realNameScreenSubmit(inputName, inputId, context, submitting, status, name, maskedId) { f -> ui { f() } } }) {
                submitting.value = false; showToast(context, it)
            }
        }
    }
}

// ---------- 登录设备 / 注销 ----------

/** 登录设备：列表，可让其他设备下线。 */
@Composable
fun DevicesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // null means not loaded yet, which keeps the loading text distinct from an empty list.
    var list by remember { mutableStateOf<List<DeviceInfo>?>(null) }
    var removing by remember { mutableStateOf<DeviceInfo?>(null) }
    // Also called after a device is removed, to refresh the list.
    fun load() = Api.run({ ui -> val l = ApiService.devices(); ui { list = l } }) { showToast(context, it) }
    LaunchedEffect(Unit) { load() }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BgLight).windowInsetsPadding(WindowInsets.statusBars)) {
            ScreenTopBar("登录设备", onBack)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Text(if (list == null) "加载中…" else "登录过该账号的设备，发现陌生设备请及时下线",
                    color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                list.orEmpty().forEach { d ->
                    Row(Modifier.fillMaxWidth().background(BgCard).padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Falls back to the device id when the name is blank.
                            Text(d.deviceName.ifBlank { d.deviceId }, color = TextPrimary, fontSize = 16.sp)
                            // Blank parts are dropped before joining: with only a version the line
                            // reads 版本 X, and with neither part it is empty.
                            Text(listOf(d.appVersion.ifBlank { null }?.let { "版本 $it" }, d.lastActive.ifBlank { null }?.let { "最近活跃 $it" })
                                .filterNotNull().joinToString(" · "), color = TextSecondary, fontSize = 13.sp)
                        }
                        when {
                            // The own device is checked first, so it never gets a logout button,
                            // even if it is marked kicked.
                            d.deviceId == Api.deviceId -> Text("本机", color = BrandBlue, fontSize = 14.sp)
                            d.kicked -> Text("已下线", color = TextHint, fontSize = 14.sp)
                            else -> TextButton(onClick = { removing = d }) { Text("下线", color = DangerRed) }
                        }
                    }
                    DividerLine()
                }
            }
        }
        // Confirm closes the dialog before the request; the list reloads only after the removal
        // succeeds.
        removing?.let { d ->
            InlineDialog("下线设备", "「${d.deviceName.ifBlank { d.deviceId }}」将退出登录，需重新登录才能使用", "确认下线", onConfirm = {
                removing = null
                Api.run({ ui -> ApiService.removeDevice(d.id); ui { showToast(context, "已下线该设备"); load() } }) { showToast(context, it) }
            }, onDismiss = { removing = null })
        }
    }
}

/**
 * The chosen entry becomes the start of the text sent with the deactivation request.
 */
private val deleteReasons = listOf("不再使用", "已有其他账号", "担心隐私安全", "其他")

/** 注销账号：选择原因、确认须知，再次确认后注销并回到登录页。 */
@Composable
fun DeleteAccountScreen(onDeleted: () -> Unit) {
    val context = LocalContext.current
    // This screen has no onBack parameter, so back goes through the activity's back dispatcher;
    // without an owner, the arrow does nothing.
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    var reason by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    val submittingState = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        AccountPage("注销账号", { back?.onBackPressed() }) {
            Text("注销后将清除账号资料、好友与聊天记录，星豆作废，且无法恢复；30 天内重新登录可撤销注销。",
                color = TextPrimary, fontSize = 14.sp, lineHeight = 22.sp)
            Text("注销原因", color = TextSecondary, fontSize = 13.sp)
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(BgCard)) {
                deleteReasons.forEach { r ->
                    Text((if (reason == r) "● " else "○ ") + r, color = if (reason == r) BrandBlue else TextPrimary, fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { reason = r }.padding(horizontal = 16.dp, vertical = 12.dp))
                }
            }
            Field(note, { note = it }, "补充说明（可选）")
            Text((if (agreed) "☑ " else "☐ ") + "我已阅读并同意以上注销须知", color = TextPrimary, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().clickable { agreed = !agreed }.padding(vertical = 6.dp))
            // This button only validates and opens the confirmation dialog; the request is sent
            // from the dialog.
            PrimaryButton("申请注销", enabled = !submittingState.value) {
                if (reason == null) { showToast(context, "请选择注销原因"); return@PrimaryButton }
                if (!agreed) { showToast(context, "请先阅读并同意注销须知"); return@PrimaryButton }
                confirming = true
            }
        }
        // Confirm joins the reason and the trimmed note with a full-width colon, for example
        // 其他：备注; a blank note sends the reason alone.
        if (confirming) InlineDialog("确认注销账号", "注销后将退出登录，确定继续吗？", "确认注销", onConfirm = {
            confirming = false
            submittingState.value = true
            val text = listOfNotNull(reason, note.trim().ifBlank { null }).joinToString("：")
            Api.run({ ui -> ApiService.deactivate(text); ui { finishAccountDeletion(context, onDeleted, submittingState) } }) {
                // Re-enables the button on failure; success goes to finishAccountDeletion with the
                // same holder.
                submittingState.value = false; showToast(context, it)
            }
        }, onDismiss = { confirming = false })
    }
}
