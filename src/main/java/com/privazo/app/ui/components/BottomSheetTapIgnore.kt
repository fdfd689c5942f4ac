/*
 * Pointer-input helper that detects taps in this scope and runs an empty handler for each.
 */
package com.privazo.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.bottomSheetTapIgnore() {
    detectTapGestures(onTap = {})
}
