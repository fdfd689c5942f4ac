/*
 * Adapts the group-creation screen into a navigation destination that either goes back or swaps
 * itself for the new group's conversation.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privazo.app.ui.screens.CreateGroupScreen

internal class AppNavCreateGroupDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CreateGroupScreen(
            onBack = { navController.popBackStack() },
            onCreated = { cid ->
                navController.popBackStack()
                navController.navigate("conversation/$cid")
            },
        )
    }
}
