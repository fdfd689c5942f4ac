/*
 * Hosts the settings screen with back navigation and routes to font, youth, about and logout, then
 * starts a QA check that may jump to logout.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.SettingsScreen

internal class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val ctx = LocalContext.current
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onFont = remember(navController) { { navController.navigate("me/font") } }
        val onYouth = remember(navController) { { navController.navigate("me/youth") } }
        val onAbout = remember(navController) { { navController.navigate("me/about") } }
        val onLogout = remember(navController) { { navController.navigate("logout") } }
        SettingsScreen(onBack, onFont, onYouth, onAbout, onLogout)
        // QA deep-link effect.
        val logoutCheck = remember(ctx, navController) { LogoutDeepLinkEffect(ctx, navController) }
        // Keyed on Unit, so the check runs once each time settings enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { logoutCheck(this) }
    }
}
