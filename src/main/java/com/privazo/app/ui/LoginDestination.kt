/*
 * Renders the login route by building three callbacks and handing them, with a prefilled phone, to
 * LoginScreen. The SMS and phone-submit paths only record the phone, area code and step in the
 * shared MutableStates before navigating to the sms route, which reads them back. Password login
 * calls AuthFlow and routes by the result: a toast on error, the account picker when several
 * accounts match, otherwise goMain.
 */
package com.privazo.app.ui

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privazo.app.data.Api
import com.privazo.app.data.AuthFlow
import com.privazo.app.data.Session
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.screens.LoginScreen

class LoginDestination(
    private val navController: NavHostController,
    private val context: Context,
    private val phone: MutableState<String>,
    private val step: MutableState<AuthStep>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When remembering is off there is no prefill; a blank loginPhone falls back to lastPhone.
        val savedPhone = if (Api.rememberPhone)
            Api.loginPhone.ifBlank { Api.lastPhone } else ""
        val onSmsCode = {
            phone.value = savedPhone; Session.loginPhoneArea = "+86"; step.value = AuthStep.Sms; navController.navigate("sms")
        }
        val onPhoneSubmit = { p: String, cc: String ->
            phone.value = p; Session.loginPhoneArea = cc; step.value = AuthStep.NewOrLogin; navController.navigate("sms")
        }
        val onPasswordLogin = { p: String, pwd: String ->
            AuthFlow.passwordLogin(p, pwd, null) { r, err ->
                if (err != null) showToast(context, err)
                else r?.let {
                    // The phone is stored before branching so both the picker and main routes see
                    // it.
                    phone.value = p
                    // Several accounts share this password: the same picker as the SMS path.
                    if (it.needSelectAccount) { step.value = AuthStep.Select(it.selectToken, p, it.accounts); navController.navigate("picker") }
                    else goMain(navController, phone, it, false)
                }
            }
        }
        LoginScreen(savedPhone, onSmsCode, onPhoneSubmit, onPasswordLogin)
    }
}
