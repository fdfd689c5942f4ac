/*
 * Shows one news page, reading its id from the back stack entry's arguments and popping the stack
 * on back.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.NewsDetailScreen

internal class NewsDetailDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The id arrives as a string, so a missing bundle, a missing key or non-numeric text such
        // as "abc" all fall back to page 0L.
        val id = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        NewsDetailScreen(pageId = id, onBack = { navController.popBackStack() })
    }
}
