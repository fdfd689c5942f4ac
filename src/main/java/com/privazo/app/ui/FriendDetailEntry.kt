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
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric id falls back to 0L rather than failing.
        val uid = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        // A conversation id of 0 or below means no chat exists. onMessage then does nothing, while
        // onOpenChat shows a toast.
        FriendDetailScreen(
            friendId = uid,
            onBack = { navController.popBackStack() },
            onMessage = { cid ->
                if (cid > 0) navController.navigate("conversation/$cid")
            },
            onOpenChat = { cid ->
                if (cid > 0) navController.navigate("conversation/$cid")
                else showToast(context, "你们还没有聊天记录")
            }
        )
    }
}
