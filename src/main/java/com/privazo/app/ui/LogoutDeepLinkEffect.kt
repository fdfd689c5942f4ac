package com.privazo.app.ui

import android.app.Activity
import android.content.Context
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

// QA hook: if the activity was launched with `privazo://qa/logout` while the
// settings screen is shown, navigate straight to logout.
internal class LogoutDeepLinkEffect(
    private val ctx: Context,
    private val navController: NavHostController,
) {
    /**
     * Navigates only when the launch URI matches exactly and settings is on top; a non-Activity
     * context gives null data and skips.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val activity = ctx as? Activity
        val data = activity?.intent?.dataString
        if (data == "privazo://qa/logout" &&
            navController.currentDestination?.route == "me/settings") {
            activity.intent.data = null  // 只跳转一次：回到设置页时不再跳走
            navController.navigate("logout")
        }
    }
}
