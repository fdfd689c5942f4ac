/*
 * Renders the sms route from the step, phone and area code left by the login route. The step
 * decides the prebound token and the new-or-login mode. Callbacks lead to main, the account picker
 * or the new-account route, rewriting the step first so the next route reads it.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privazo.app.data.Session
import com.privazo.app.ui.screens.SmsCodeScreen

class SmsDestination(
    private val navController: NavHostController,
    private val step: MutableState<AuthStep>,
    private val phone: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val s = step.value; val p = phone.value; val area = Session.loginPhoneArea
        SmsCodeScreen(
            phone         = p,
            phoneArea     = area,
            prebound      = if (s is AuthStep.Select) s.token else (s as? AuthStep.NewAccount)?.token ?: "",
            isNewOrLogin  = s is AuthStep.NewOrLogin,
            onLoginResult = { r -> goMain(navController, phone, r, r.needSetPassword) },
            onSelect      = { r -> step.value = AuthStep.Select(r.selectToken, phone.value, r.accounts); navController.navigate("picker") },
            onNewAccount  = { val token = (step.value as AuthStep.Select).token; step.value = AuthStep.NewAccount(token, phone.value); navController.navigate("newAccount") },
            onBack        = { navController.popBackStack() },
        )
    }
}
