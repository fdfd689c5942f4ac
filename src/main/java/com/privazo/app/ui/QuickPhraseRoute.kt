/*
 * Shows the quick phrase screen with one back action that pops the navigation back stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.QuickPhraseScreen

@Composable fun AnimatedContentScope.QuickPhraseRoute(entry: NavBackStackEntry, navController: NavHostController) {
    // The remembered lambda is rebuilt only when navController changes.
    QuickPhraseScreen(remember(navController) { {
        navController.popBackStack() } })
}
