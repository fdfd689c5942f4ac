/*
 * Uploads the avatar image bytes and reloads the session data, then shows a confirmation toast on
 * the UI side.
 */
package com.privazo.app.ui.screens

import android.content.Context
import com.privazo.app.data.ApiService
import com.privazo.app.data.Session
import com.privazo.app.ui.components.showToast

internal suspend fun updateAvatar(
    bytes: ByteArray,
    context: Context,
    runOnUi: suspend (suspend () -> Unit) -> Unit,
) {
    ApiService.avatar(bytes)
    Session.refreshMe()
    runOnUi { showToast(context, "头像已更新") }
}
