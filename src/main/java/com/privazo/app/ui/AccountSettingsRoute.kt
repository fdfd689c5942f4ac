/*
 * Wires the account settings screen to navigation: one back action pops the back stack and seven
 * others each navigate to a fixed "me/..." route.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.AccountSettingsScreen

@Composable fun AnimatedContentScope.AccountSettingsRoute(entry: NavBackStackEntry, navController: NavHostController) {
    // Arguments are positional, so reordering them sends taps to the wrong route; remembering each
    // lambda on navController keeps it the same instance across recompositions.
    AccountSettingsScreen(
        remember(navController) { { navController.popBackStack() } },
        remember(navController) { { navController.navigate("me/paypwd") } },
        remember(navController) { { navController.navigate("me/switch") } },
        remember(navController) { { navController.navigate("me/phone") } },
        remember(navController) { { navController.navigate("me/devices") } },
        remember(navController) { { navController.navigate("me/realname") } },
        remember(navController) { { navController.navigate("me/delete") } },
        remember(navController) { { navController.navigate("me/pwd") } })
}
