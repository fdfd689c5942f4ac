/*
 * Adapts the group-info screen into a navigation destination that parses the group id from the
 * route and sends profile taps to the friend screen.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privazo.app.ui.screens.GroupInfoScreen

internal class AppNavGroupInfoDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric id such as "abc" falls back to group 1 instead of failing.
        val gid = entry.arguments?.getString("id")?.toLongOrNull() ?: 1L
        GroupInfoScreen(
            groupId = gid,
            onBack = { navController.popBackStack() },
            onOpenProfile = { userId -> navController.navigate("friend/$userId") },
        )
    }
}
