package com.privazo.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.privazo.app.data.ApiService
import com.privazo.app.data.AppState
import com.privazo.app.data.AuthFlow
import kotlinx.coroutines.CoroutineScope

/** 登录图：登录 → 验证码 →（选号 / 新建子账号）→ 设置密码 → 完善资料。 */
@Composable
fun AuthGraph() {
    val nav = rememberNavController()
    val context = LocalContext.current
    val phone = remember { mutableStateOf("") }
    val step = remember { mutableStateOf<AuthStep>(AuthStep.NewOrLogin) }
    NavHost(nav, startDestination = "login") {
        composable("login") { LoginDestination(nav, context, phone, step)(this, it) }
        composable(
            "qa/login?phone={phone}&step={step}",
            arguments = listOf(navArgument("phone") { nullable = true }, navArgument("step") { nullable = true }),
        ) { AuthEntryEffect(nav, phone, step)(this, it) }
        composable("sms") { SmsDestination(nav, step, phone)(this, it) }
        composable("picker") { AuthNavSelectAccount(nav, context, step, phone)(this, it) }
        composable("newAccount") { AuthNavNewAccount(nav, step, phone)(this, it) }
        composable("setPassword") { AuthNavSetPassword(nav, phone)(this, it) }
        composable("profile") { ProfileSetupEntry(phone)(this, it) }
    }
}

/** 登录成功：保存会话，需要设密码时先去设置密码，否则进入主界面。 */
internal fun goMain(navController: NavHostController, phone: MutableState<String>, r: ApiService.LoginResult, needSetPassword: Boolean) {
    AuthFlow.apply(r, phone.value)
    if (needSetPassword) navController.navigate("setPassword") else AppState.enterMain(phone.value)
}

/** QA 入口没带手机号：退回上一页。 */
internal fun phoneRedirectBlock(navController: NavHostController): suspend CoroutineScope.() -> Unit = { authNavPopBack(navController) }

/** QA 入口带了手机号：按 step 打开验证码页。 */
internal fun stepLaunchBlock(
    p: String, st: String, navController: NavHostController, phone: MutableState<String>, step: MutableState<AuthStep>,
): suspend CoroutineScope.() -> Unit = { authNavOpenSms(p, st, navController, phone, step) }
