/*
 * Adapts the group list into a navigation destination that opens a chosen group either as its
 * conversation or as its info page.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privazo.app.ui.screens.GroupListScreen

internal class AppNavGroupListDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        GroupListScreen(
            onBack = { navController.popBackStack() },
            onOpenGroup = { gid, cid ->
                if (cid > 0) {
                    navController.navigate("conversation/$cid")
                } else {
                    navController.navigate("groupInfo/$gid")
                }
            },
        )
    }
}
