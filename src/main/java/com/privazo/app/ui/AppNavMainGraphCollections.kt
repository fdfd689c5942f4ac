/*
 * Shows the collections screen and wires its back action to pop the top entry of the shared back
 * stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.CollectionsScreen

internal class AppNavMainGraphCollections(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The remembered lambda is rebuilt only if navController changes.
        CollectionsScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
