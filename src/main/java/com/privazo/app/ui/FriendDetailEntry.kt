/*
 * Shows a friend's detail screen for the user id in the entry's arguments and wires its back, chat
 * and moments callbacks to navigation. When no chat exists yet, the message callback shows a toast
 * instead of navigating.
 */
package com.privazo.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.screens.FriendDetailScreen

internal class FriendDetailEntry(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric id falls back to 0, so the screen still opens; "abc", for
        // example, gives userId 0.
        val uid = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        // A conversation id of 0 or below means no chat exists. onMore then does nothing, while
        // onMessage shows a toast.
        FriendDetailScreen(
            userId = uid,
            onBack = { navController.popBackStack() },
            onMore = { cid ->
                if (cid > 0) navController.navigate("conversation/$cid")
            },
            onMessage = { cid ->
                if (cid > 0) navController.navigate("conversation/$cid")
                else showToast(context, "你们还没有聊天记录")
            },
            onMoments = { id -> navController.navigate("moments?userId=$id") },
        )
    }
}
