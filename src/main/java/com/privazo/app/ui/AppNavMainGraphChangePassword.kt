/*
 * Shows the change password screen as a destination whose only exit pops one entry off the
 * controller's back stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.ChangePasswordScreen

internal class AppNavMainGraphChangePassword(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The callback is remembered per controller, so recomposition keeps the same instance.
        ChangePasswordScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
