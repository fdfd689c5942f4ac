/*
 * Toggles the post's like through the API, then uses d to store a copy of the post with the
 * returned liked flag and count.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.data.Post

internal suspend fun likeToggle(
    p: Post,
    state: MutableState<Post?>,
    d: suspend (suspend () -> Unit) -> Unit,
) {
    val (liked, likeCount) = ApiService.toggleLike(p.id)
    d { state.value = p.copy(liked = liked, likeCount = likeCount) }
}
