/*
 * Shows the devices screen, whose only action pops the back stack to return to the previous
 * destination.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.DevicesScreen

@Composable fun AnimatedContentScope.DevicesRoute(entry: NavBackStackEntry, navController: NavHostController) {
    // Remembering on navController keeps the lambda stable between recompositions.
    DevicesScreen(remember(navController) { { navController.popBackStack() } })
}
