/*
 * A suspending step with an empty body, so calling it returns immediately.
 */
package com.privazo.app.ui.components

internal suspend fun verifyPayPasswordStep() {
}
