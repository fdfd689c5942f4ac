/*
 * Shows the main "me" screen as a navigation destination, turning each of its ten callbacks into a
 * navigate call on the shared NavHostController. Eight routes sit under the me/ prefix, while
 * moments and scan are top-level routes.
 */
package com.privazo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.data.Reporter
import com.privazo.app.ui.screens.MeScreen

internal class MeDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Only the moments callback reports an event through Reporter, named open_moments_from_me,
        // and it logs it before navigating.
        MeScreen(
            onOpenProfile = { navController.navigate("me/profile") },
            onOpenAccounts = { navController.navigate("me/accounts") },
            onOpenSwitch = { navController.navigate("me/switch") },
            onOpenSettings = { navController.navigate("me/settings") },
            onOpenCollect = { navController.navigate("me/collect") },
            onOpenAbout = { navController.navigate("me/about") },
            onOpenBeans = { navController.navigate("me/beans") },
            onOpenMoments = { Reporter.event("open_moments_from_me"); navController.navigate("moments") },
            onOpenScan = { navController.navigate("scan") },
            onOpenQuickPhrases = { navController.navigate("me/quickPhrases") },
        )
    }
}
