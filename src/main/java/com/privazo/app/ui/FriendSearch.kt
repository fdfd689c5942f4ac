package com.privazo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privazo.app.data.FriendStore
import com.privazo.app.data.UserBrief
import com.privazo.app.ui.components.showToast

internal suspend fun friendSearch(
    q: String,
    searchResults: MutableState<List<UserBrief>?>,
    context: Context,
) {
    // Results are assigned even when err is set, so a failed search still replaces the previous
    // list.
    FriendStore.search(q) { results, err ->
        searchResults.value = results
        if (err != null) showToast(context, err)
    }
}
