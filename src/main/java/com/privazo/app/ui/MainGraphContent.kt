/*
 * Connects each callback of the contacts screen to a navigation route on the held controller, so
 * the screen itself never touches navigation.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.ContactsScreen
import java.net.URLEncoder

/** Main contacts host content. */
internal class MainGraphContent(
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // These routes must match destinations registered on this controller; a friend click puts
        // the Long id straight into the path, so id 42 becomes "friend/42".
        ContactsScreen(
            onFriendClick = { id: Long ->
                navController.navigate("friend/$id")
            },
            onRequestsClick = { navController.navigate("requests") },
            onGroupsClick = { navController.navigate("groups") },
            onAddFriendClick = { navController.navigate("addFriend") },
            onBlacklistClick = { navController.navigate("blacklist") },
            onSearch = { kw: String ->
                navController.navigate("addFriend?q=${URLEncoder.encode(kw, "UTF-8")}")
            },
            onScanClick = {
                navController.navigate("scan")
            }
        )
    }
}
