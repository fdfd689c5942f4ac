/*
 * Lazy-list row with a centered, brand-colored label, and tapping it asks ConversationStore to
 * load older messages for the given conversation id.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.ConversationStore
import com.privazo.app.ui.theme.brandBlue

@Composable
internal fun LazyItemScope.conversationLoadEarlierItem(conversationId: Long) {
    // fillMaxWidth and clickable come before padding, so the full-width row, padding included, is
    // the tap target. Each tap calls loadMore again.
    Text(
        "查看更早的消息",
        modifier = Modifier
            .fillMaxWidth()
            .clickable { ConversationStore.loadMore(conversationId) }
            .padding(vertical = 8.dp),
        color = brandBlue,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
