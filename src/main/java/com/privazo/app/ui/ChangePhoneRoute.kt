/*
 * Shows the phone change screen with a single back action that pops the navigation back stack.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.ChangePhoneScreen

@Composable fun AnimatedContentScope.ChangePhoneRoute(entry: NavBackStackEntry, navController: NavHostController) {
    // Remembered on navController so recomposition reuses the same lambda instance.
    ChangePhoneScreen(remember(navController) { { navController.popBackStack() } })
}
