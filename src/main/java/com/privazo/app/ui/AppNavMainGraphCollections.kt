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
        // The qualified this names the class property, since the innermost receiver here is
        // AnimatedContentScope.
        val navController = this@AppNavMainGraphCollections.navController
        CollectionsScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
