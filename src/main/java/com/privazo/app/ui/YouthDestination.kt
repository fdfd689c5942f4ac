/*
 * Hosts the youth mode screen as a navigation destination whose back action pops one entry from
 * the given controller.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.YouthModeScreen

internal class YouthDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on the controller, so recomposition reuses this lambda.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        YouthModeScreen(onBack)
    }
}
