/*
 * Shows the real name screen as a destination whose back action pops the top entry of the back
 * stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.RealNameScreen

internal class AppNavMainGraphRealName(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A keyed remember keeps one callback per controller.
        RealNameScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
