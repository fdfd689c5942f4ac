/*
 * Opens the conversation screen for the id taken from the route and supplies its back and
 * navigation actions.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.ConversationScreen

@Composable fun AnimatedContentScope.ConversationRoute(entry: NavBackStackEntry, navController: NavHostController) {
    // Falls back to conversation 1 when the route carries no valid id
    val id = entry.arguments?.getString("id")?.toLongOrNull() ?: 1L
    // The chat settings lambda also keys on id because it captures it, e.g. id 7 yields
    // "chatSettings/7"; group and news ids arrive as call arguments instead.
    ConversationScreen(id,
        remember(navController) { { navController.popBackStack() } },
        remember(navController, id) { { navController.navigate("chatSettings/$id") } },
        remember(navController) { { groupId: Long -> navController.navigate("groupInfo/$groupId") } },
        remember(navController) { { pid: Long -> navController.navigate("news/$pid") } },
        remember(navController) { { navController.navigate("me/quickPhrases") } })
}
