/*
 * Changes the password from the old and new values held in the states, refreshes the session user,
 * then hands the finish step to the caller's launcher.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.data.Session

// The follow-up UI update is handed to the caller-supplied launcher
internal suspend fun submitPasswordChange(
    oldState: MutableState<String>,
    pwdState: MutableState<String>,
    context: Context,
    onBack: () -> Unit,
    submittingState: MutableState<Boolean>,
    launcher: suspend ((suspend () -> Unit)) -> Unit,
) {
    // If this throws, refresh and finish never run.
    ApiService.changePassword(oldState.value, pwdState.value)
    Session.refreshMe()
    launcher { finishPasswordChange(context, onBack, submittingState) }
}
