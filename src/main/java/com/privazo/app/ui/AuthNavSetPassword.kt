/*
 * Shows the set-password screen with three actions. Back pops the stack, the profile action opens
 * the profile route and ignores its string argument, and enter goes to the main screen for the
 * stored phone.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.data.AppState
import com.privazo.app.ui.screens.SetPasswordScreen

/** 设置密码页 */
internal class AuthNavSetPassword(private val navController: NavHostController, private val phone: MutableState<String>) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onProfile = remember(navController) { { _: String -> navController.navigate("profile") } }
        // phone.value is read when enter runs, so the unkeyed cached lambda still sees later phone
        // changes.
        val onEnter = remember { { AppState.enterMain(phone.value) } }
        SetPasswordScreen(onBack, onProfile, onEnter)
    }
}
