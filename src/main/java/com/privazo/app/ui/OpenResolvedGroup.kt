/*
 * Opens a resolved group; when no group was found, it falls back to the user scan route or shows a
 * toast.
 */
package com.privazo.app.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.privazo.app.data.ApiService
import com.privazo.app.ui.components.showToast

internal fun openResolvedGroup(
    preview: ApiService.GroupPreview?,
    navController: NavHostController,
    fallbackUser: Boolean,
    groupNo: String,
    context: Context
) {
    if (preview != null) {
        // When called from the scan screen, that screen is popped first so that going back from
        // group info skips it.
        val scanReturned = navController.currentDestination?.route == "scan"
        if (scanReturned) navController.popBackStack()
        navController.navigate("groupInfo/${preview.id}")
    } else if (fallbackUser) {
        navController.navigate("scanUser/$groupNo")
    } else {
        showToast(context, "群不存在或二维码已失效")
    }
}
