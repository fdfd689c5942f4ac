/*
 * Reports the post with the given reason, then hands d an empty block.
 */
package com.privazo.app.ui.screens

import com.privazo.app.data.ApiService

internal suspend fun reportPost(
    postId: Long,
    reason: String,
    d: suspend (suspend () -> Unit) -> Unit,
) {
    ApiService.report(3, postId, reason)
    d { }
}
