/*
 * Confirms the typed password with the server for the stored login phone, then enables fingerprint
 * login on the UI side and shows the outcome in the prompt, error and switch states.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.Fingerprint
import com.privazo.app.ui.components.showToast

internal suspend fun loginWithPasswordAndEnableFingerprint(
    pwd: String,
    act: FragmentActivity,
    context: Context,
    pwdErr: MutableState<String>,
    fpState: MutableState<Boolean>,
    pwdPrompt: MutableState<Boolean>,
    pwdInput: MutableState<String>,
    runOnUi: suspend (suspend () -> Unit) -> Unit,
) {
    // Verify the password first, then bind it to the fingerprint
    val phone = Api.loginPhone
    ApiService.passwordLogin(phone, pwd, null)
    runOnUi {
        // On error the message goes to pwdErr and the switch is re-read from Fingerprint.enabled;
        // on success the prompt closes, the typed password is cleared and the switch turns on.
        Fingerprint.enable(act, phone, pwd) { err ->
            if (err != null) { pwdErr.value = err; fpState.value = Fingerprint.enabled(context) }
            else { pwdPrompt.value = false; pwdInput.value = ""; fpState.value = true; showToast(context, "指纹登录已开启") }
        }
    }
}
