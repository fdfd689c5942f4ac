/*
 * Lazy-list chip whose tap sets a shared boolean flag to true. This code only ever sets the flag
 * to true, so resetting it to false is left to the code that reads it.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.ui.theme.brandBlue

// 「快捷语」入口，点击后打开快捷语面板。
@Composable
internal fun LazyItemScope.conversationQuickItem(quick: MutableState<Boolean>) {
    // clip comes before background and clickable, so the fill and the tap ripple follow the 14dp
    // rounded corners. Padding comes after clickable, so the padded area is also tappable.
    Text(
        "快捷语",
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFFFEDE5))
            .clickable { quick.value = true }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = brandBlue,
        fontSize = 13.sp
    )
}
