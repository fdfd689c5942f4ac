/*
 * Shows the account switch screen; backing out pops one entry, while a successful switch unwinds
 * the stack down to the "me" route.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.AccountSwitchScreen

internal class AppNavMainGraphAccountSwitch(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AccountSwitchScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            // After a switch, return to the "me" destination, keeping it on the stack
            onSwitchSuccess = remember(navController) {
                { navController.popBackStack("me", inclusive = false) }
            }
        )
    }
}
