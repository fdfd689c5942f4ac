/*
 * Forwards the post to the given ids, then hands d an empty block.
 */
package com.privazo.app.ui.screens

import com.privazo.app.data.ApiService

internal suspend fun forwardPost(
    postId: Long,
    ids: List<Long>,
    d: suspend (suspend () -> Unit) -> Unit,
) {
    ApiService.forward(postId, ids)
    d { }
}
