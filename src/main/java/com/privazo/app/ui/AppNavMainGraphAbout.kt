/*
 * Shows the About screen as a destination whose back action pops one entry off the controller's
 * back stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.AboutScreen

internal class AppNavMainGraphAbout(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The callback is keyed on navController, so it stays the same instance across
        // recompositions.
        AboutScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
