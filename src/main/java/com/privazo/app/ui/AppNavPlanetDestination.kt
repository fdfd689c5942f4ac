/*
 * Adapts the planet screen into a navigation destination that turns its route strings and shortcut
 * callbacks into navigation calls. Support is opened through ConversationStore.openSupport, and
 * the context is used only to show its errors as toasts.
 */
package com.privazo.app.ui

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.privazo.app.data.ConversationStore
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.screens.PlanetScreen

internal class AppNavPlanetDestination(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PlanetScreen(
            onOpen = { _, route ->
                when {
                    route == "news" -> navController.navigate("newsList")
                    route == "me/beans" -> navController.navigate(route)
                    // A post route is rewritten to the news detail path, so post/15 becomes
                    // news/15.
                    route.startsWith("post/") ->
                        navController.navigate("news/${route.substringAfter("post/")}")
                    route.startsWith("placeholder/") ->
                        navController.navigate("placeholder/${route.substringAfter("placeholder/")}")
                    route == "support" ->
                        ConversationStore.openSupport { conv, _ ->
                            conv?.let { navController.navigate("conversation/${it.id}") }
                        }
                    else -> navController.navigate("placeholder/$route")
                }
            },
            onOpenPost = { postId ->
                navController.navigate("news/$postId")
            },
            onOpenSupport = {
                ConversationStore.openSupport { conv, err ->
                    if (conv != null) navController.navigate("conversation/${conv.id}")
                    else if (err != null) showToast(context, err)
                }
            },
            onOpenNews = { navController.navigate("newsList") },
        )
    }
}
