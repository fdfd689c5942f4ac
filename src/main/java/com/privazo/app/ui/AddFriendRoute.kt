/*
 * Connects the add-friend screen to navigation: going back pops the back stack, accepting a
 * request opens that conversation, and the "q" argument prefills the target.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.AddFriendScreen

internal class AddFriendRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AddFriendScreen(
            onBack = { navController.popBackStack() },
            onAcceptedConv = { convId -> navController.navigate("conversation/$convId") },
            defaultTarget = entry.arguments?.getString("q") ?: "",
        )
    }
}
