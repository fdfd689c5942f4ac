/*
 * Adapts the coming-soon screen into a navigation destination that reads which item to show from
 * the route's "key" argument.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privazo.app.ui.screens.ComingSoonScreen

internal class AppNavComingSoonDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or a missing key both fall back to "live", so the screen
        // always gets a key.
        val key = entry.arguments?.getString("key") ?: "live"
        ComingSoonScreen(
            key = key,
            onBack = { navController.popBackStack() },
        )
    }
}
