/*
 * Shows the profile info screen, which can go back by popping the stack or open the gender and age
 * editor at route me/gender.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.ui.screens.ProfileInfoScreen

internal class ProfileInfoDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ProfileInfoScreen(
            onBack = { navController.popBackStack() },
            onEditGenderAge = { navController.navigate("me/gender") },
        )
    }
}
