/*
 * Shows the scan screen; back pops the stack, while a result goes to ScanResult.put before the
 * stack is popped.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.data.ScanResult
import com.privazo.app.ui.screens.ScanScreen

internal class AppNavMainGraphScan(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        ScanScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onResult = remember(navController) {
                { type: String, content: String ->
                    ScanResult.put(type, content)
                    // Popping after put means the result is recorded before the previous
                    // destination returns to the top.
                    navController.popBackStack()
                }
            }
        )
    }
}
