/*
 * Shows the pay password screen with two callbacks that act the same way: each pops one entry off
 * the controller's back stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.PayPasswordScreen

internal class AppNavMainGraphPayPassword(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Both lambdas are remembered per controller, so they keep their identity across
        // recompositions.
        PayPasswordScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onForgot = remember(navController) { { navController.popBackStack() } }
        )
    }
}
