/*
 * Adapts the blacklist screen into a callable navigation destination whose only action is going
 * back.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privazo.app.ui.screens.BlacklistScreen

internal class AppNavBlacklistDestination(
    private val navController: NavHostController,
) {
    /**
     * Back pops one entry, returning to whichever destination opened the blacklist.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BlacklistScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
