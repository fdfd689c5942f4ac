/*
 * Wraps GenderAgeScreen as a navigation destination whose one action, back, pops the current entry
 * off the shared NavHostController's back stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.GenderAgeScreen

internal class GenderAgeDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The back stack entry is not read here, since the screen takes no route arguments.
        GenderAgeScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
