/*
 * Effect disposal that clears the shared AppState toast callback.
 */
package com.privazo.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.privazo.app.data.AppState

class ClearToastEffect : DisposableEffectResult {
    override fun dispose() {
        AppState.onToast = null
    }
}
