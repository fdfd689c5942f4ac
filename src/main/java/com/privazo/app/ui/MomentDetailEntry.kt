/*
 * Shows the moment detail screen for the id in the route's "id" argument. Back pops the stack, and
 * tapping a user pushes that user's moments route.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.MomentDetailScreen

class MomentDetailEntry(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // An absent or unparsable id becomes 0L instead of throwing; for example, "7x" gives 0L.
        val momentId = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        MomentDetailScreen(
            momentId = momentId,
            onBack = { navController.popBackStack() },
            onUserClick = { uid -> navController.navigate("moments?userId=$uid") }
        )
    }
}
