/*
 * Turns a navigation back-stack entry into the chat settings screen. It reads the conversation id
 * from the route's "id" argument, and both back and exit pop the back stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.ChatSettingsScreen

class ChatSettingsEntry(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing or non-numeric id falls back to conversation 1 instead of failing; for
        // example, "abc" becomes 1L.
        val convId = entry.arguments?.getString("id")?.toLongOrNull() ?: 1L
        ChatSettingsScreen(
            conversationId = convId,
            onBack = { navController.popBackStack() },
            onExit = { navController.popBackStack() }
        )
    }
}
