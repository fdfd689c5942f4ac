/*
 * Draws the footer of a lazy transaction list: a centered clickable label while a paging cursor
 * exists, otherwise a blank gap. A click calls beanLogsScreenLoad with the same cursor, account,
 * rows and loaded states this item receives, plus the context and true as the last argument.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.BeanAccount
import com.privazo.app.data.BeanTxn
import com.privazo.app.ui.theme.brandBlue

@Composable
fun LazyItemScope.BeanLogsLoadMoreItem(context: Context, cursorState: MutableState<Long?>, accountState: MutableState<BeanAccount?>, rowsState: MutableState<List<BeanTxn>>, loadedState: MutableState<Boolean>) {
    // A null cursor is treated as no further page, and only then does the label give way to
    // spacing.
    if (cursorState.value != null) {
        // The click lambda is remembered with context as its only key, so the lambda is rebuilt
        // when the context changes and reused otherwise.
        Text(text = "\u52a0\u8f7d\u66f4\u591a", modifier = Modifier.fillMaxWidth().clickable(onClick = remember(context) { { beanLogsScreenLoad(cursorState, accountState, rowsState, loadedState, context, true) } }).padding(horizontal = 0.dp, vertical = 14.dp), color = brandBlue, fontSize = 13.sp, textAlign = TextAlign.Center)
    } else {
        // Leaves 20dp of empty space at the list end once nothing more can load.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
