/*
 * Shows a moments feed for the user in the route's "userId" query argument and turns the screen's
 * callbacks into navigation. A moment opens "moment/{id}", publish opens "momentPublish", and a
 * user tap pushes another feed for that user.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.MomentsScreen

class MomentsScreenEntry(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing or non-numeric userId becomes 0L, which is passed on as the target user.
        val userId = entry.arguments?.getString("userId")?.toLongOrNull() ?: 0L
        MomentsScreen(
            targetUserId = userId,
            onBack = { navController.popBackStack() },
            onMomentClick = { id -> navController.navigate("moment/$id") },
            onPublish = { navController.navigate("momentPublish") },
            onUserClick = { uid -> navController.navigate("moments?userId=$uid") }
        )
    }
}
