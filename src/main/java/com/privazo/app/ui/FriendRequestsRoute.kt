/*
 * Shows the friend-requests screen as a navigation destination whose only navigation action, going
 * back, pops the back stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.FriendRequestsScreen

internal class FriendRequestsRoute(
    private val navController: NavHostController,
) {
    /**
     * Route objects are called like composable functions through this operator.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FriendRequestsScreen(onBack = { navController.popBackStack() })
    }
}
