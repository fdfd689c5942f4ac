/*
 * Replaces the held post state wholesale with the given fresh post.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.Post

internal fun sendCommentUpdate(fresh: Post, state: MutableState<Post?>) {
    state.value = fresh
}
