/*
 * Shows the chat list screen and maps each of its six callbacks to a navigation route.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.ChatListScreen

internal class ChatListEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The raw text is URL-encoded as UTF-8 so characters such as & or ? cannot break the
        // addFriend?q= query; a space, for example, becomes +.
        ChatListScreen(
            { cid -> navController.navigate("conversation/$cid") },
            { navController.navigate("group/create") },
            { navController.navigate("addFriend") },
            { navController.navigate("scan") },
            { raw -> navController.navigate("addFriend?q=" + java.net.URLEncoder.encode(raw, "UTF-8")) }
        ) { navController.navigate("newsList") }
    }
}
