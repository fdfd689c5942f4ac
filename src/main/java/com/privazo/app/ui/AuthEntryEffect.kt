/*
 * Reads the phone and step arguments of a navigation entry and starts one of two one-time effects,
 * chosen by whether the phone is blank.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AuthEntryEffect(
    private val navController: NavHostController,
    private val phoneState: MutableState<String>,
    private val stepState: MutableState<AuthStep>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val p = entry.arguments?.getString("phone") ?: ""
        val st = entry.arguments?.getString("step") ?: "category"
        // Keyed on Unit, the chosen effect runs once while this entry stays composed, and
        // recomposition does not restart it.
        if (p.isBlank()) LaunchedEffect(Unit, phoneRedirectBlock(navController)) else LaunchedEffect(Unit, stepLaunchBlock(p, st, navController, phoneState, stepState))
    }
}
