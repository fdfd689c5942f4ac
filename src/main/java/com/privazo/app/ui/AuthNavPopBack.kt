/*
 * Pops one entry off the navigation back stack as a suspend call.
 */
package com.privazo.app.ui

import androidx.navigation.NavHostController

internal suspend fun authNavPopBack(navController: NavHostController) {
    navController.popBackStack()
}
