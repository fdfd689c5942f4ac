/*
 * Stores the reloaded post; a null post also sets notFound, which this code never resets.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.Post

internal fun reloadPost(p: Post?, notFound: MutableState<Boolean>, state: MutableState<Post?>) {
    if (p == null) notFound.value = true
    state.value = p
}
