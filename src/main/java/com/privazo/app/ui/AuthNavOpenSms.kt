/*
 * Records the phone and auth step, then opens the sms route.
 */
package com.privazo.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.privazo.app.data.Session

/** 记录手机号与登录步骤，然后跳转短信页并移除登录入口页 */
internal suspend fun authNavOpenSms(p: String, st: String, navController: NavHostController, phone: MutableState<String>, step: MutableState<AuthStep>) {
    phone.value = p
    Session.loginPhoneArea = "+86"
    // Any st other than "sms" yields NewOrLogin.
    step.value = if (st == "sms") AuthStep.Sms else AuthStep.NewOrLogin
    // The inclusive popUpTo also removes the login entry, so going back from sms skips it.
    navController.navigate("sms") { popUpTo("qa/login?phone={phone}&step={step}") { inclusive = true } }
}
