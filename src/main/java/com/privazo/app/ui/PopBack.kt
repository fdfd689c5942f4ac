/*
 * Suspending wrapper that pops the top navigation back-stack entry.
 */
package com.privazo.app.ui

import androidx.navigation.NavHostController

suspend fun popBack(navController: NavHostController) { navController.popBackStack() }
