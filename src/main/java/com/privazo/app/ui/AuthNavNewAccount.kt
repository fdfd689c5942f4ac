/*
 * Shows the new-account screen and, on submit, creates a sub-account with the token from the
 * current auth step. On success it applies the result for the stored phone and enters the main
 * screen. Errors reach the screen only through done.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.data.AppState
import com.privazo.app.data.AuthFlow
import com.privazo.app.ui.screens.NewAccountScreen

/** 创建子账号，成功后进入主界面 */
internal class AuthNavNewAccount(private val navController: NavHostController, private val step: MutableState<AuthStep>, private val phone: MutableState<String>) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onSubmit = remember { { pwd: String, payPwd: String?, done: (String) -> Unit ->
            val s = step.value
            // Only the Select and NewAccount steps carry a token, and any other step sends an
            // empty token. The step is read when submit runs, so the unkeyed remembered lambda
            // still sees the latest step.
            val token = when (s) { is AuthStep.Select -> s.token; is AuthStep.NewAccount -> s.token; else -> "" }
            AuthFlow.createSubAccount(token, pwd, payPwd) { r, err ->
                if (err != null) done(err) else r?.let { AuthFlow.apply(it, phone.value); AppState.enterMain(phone.value) }
            }
        } }
        NewAccountScreen(onBack, onSubmit)
    }
}
