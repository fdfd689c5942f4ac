package com.privazo.app.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.AppState
import com.privazo.app.data.NetState
import com.privazo.app.data.PushBus
import com.privazo.app.ui.components.InlineDialog
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.AuthGradientEnd
import com.privazo.app.ui.theme.AuthGradientStart
import com.privazo.app.ui.theme.Gold
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/** 根界面：按 AppState.phase 切换闪屏 / 隐私协议 / 登录 / 主界面，外加提示、更新弹窗与网络状态条。 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // 提示可能来自后台线程，统一切回主线程再弹。
    DisposableEffect(Unit) {
        AppState.onToast = { msg -> Handler(Looper.getMainLooper()).post { showToast(context, msg) } }
        ClearToastEffect()
    }
    LaunchedEffect(PushBus.lastPat) { PushBus.lastPat?.let { showToast(context, it); PushBus.lastPat = null } }
    LaunchedEffect(PushBus.lastFriendRequest) {
        PushBus.lastFriendRequest?.let { showToast(context, it); PushBus.lastFriendRequest = null }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (NetState.showBar && AppState.phase == AppState.Phase.MAIN) {
                Text(NetState.barText, color = TextPrimary, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().background(Gold).windowInsetsPadding(WindowInsets.statusBars).padding(6.dp))
            }
            Box(Modifier.weight(1f)) {
                when (AppState.phase) {
                    AppState.Phase.SPLASH -> SplashScreen()
                    AppState.Phase.PRIVACY -> PrivacyScreen()
                    AppState.Phase.AUTH -> AuthGraph()
                    AppState.Phase.MAIN -> MainGraph()
                }
            }
        }
        if (AppState.updateDialog) {
            InlineDialog(
                title = "发现新版本 ${AppState.latestVersion.orEmpty()}",
                text = AppState.latestNotes.ifBlank { "修复问题，提升体验" },
                confirmText = "立即更新",
                onConfirm = { AppState.openDownload(context) },
                dismissText = if (AppState.latestForce) null else "稍后",
                onDismiss = { AppState.updateDialog = false },
            )
        }
    }
}

/** 闪屏：片刻后交给 AppState 决定去向。 */
@Composable
private fun SplashScreen() {
    LaunchedEffect(Unit) { delay(800); AppState.finishSplash() }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(AuthGradientStart, AuthGradientEnd))), contentAlignment = Alignment.Center) {
        Text("PrivaZo", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
    }
}

/** 隐私协议：同意后继续，不同意则离开。 */
@Composable
private fun PrivacyScreen() {
    val activity = LocalContext.current as? Activity
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("用户协议与隐私政策", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Text("欢迎使用 PrivaZo。我们会按照《用户协议》和《隐私政策》收集与使用必要的信息（手机号、设备信息、聊天内容的传输），用于登录、消息收发与账号安全。请阅读并同意后继续使用。",
            color = TextSecondary, fontSize = 14.sp, lineHeight = 22.sp)
        Spacer(Modifier.height(32.dp))
        PrimaryButton("同意并继续") { AppState.agreePrivacy(); AppState.finishSplash() }
        TextButton(onClick = { activity?.finish() }, modifier = Modifier.fillMaxWidth()) { Text("不同意并退出", color = TextSecondary) }
    }
}
