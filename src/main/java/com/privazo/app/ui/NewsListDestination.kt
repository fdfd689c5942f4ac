/*
 * Shows the news list and links it to the news detail route: tapping a post navigates to
 * news/{id}, and back pops the stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.NewsListScreen

internal class NewsListDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        NewsListScreen(
            onBack = { navController.popBackStack() },
            onOpenPost = { id -> navController.navigate("news/$id") },
        )
    }
}
