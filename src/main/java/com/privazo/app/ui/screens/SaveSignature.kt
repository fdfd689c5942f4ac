/*
 * Saves a new signature through the profile update, reloads the session data, then on the UI side
 * clears the edit field and confirms with a toast.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.data.Session
import com.privazo.app.ui.components.showToast

internal suspend fun saveSignature(
    v: String,
    context: Context,
    editing: MutableState<String>,
    runOnUi: suspend (suspend () -> Unit) -> Unit,
) {
    ApiService.updateProfile(Session.profileBody(signature = v))
    Session.refreshMe()
    runOnUi {
        editing.value = ""
        showToast(context, "个性签名已保存")
    }
}
