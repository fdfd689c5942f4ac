/*
 * Pointer-input helper that waits for taps in this scope and calls onDismiss on each.
 */
package com.privazo.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.bottomSheetTapDismiss(onDismiss: () -> Unit) {
    detectTapGestures(onTap = { onDismiss() })
}
