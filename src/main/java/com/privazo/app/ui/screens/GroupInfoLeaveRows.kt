/*
 * Draws a full-width red "leave group" row and, below a divider, a "dismiss group" row that
 * appears only when the group marks the current user as owner. Neither row performs its action; a
 * tap only sets the matching caller-owned MutableState to true, so the caller must watch these
 * flags and show the confirmation step.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.GroupInfo
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.theme.dangerRed

@Composable
internal fun GroupInfoLeaveRows(
    group: GroupInfo,
    confirmLeaveState: MutableState<Boolean>,
    confirmDismissState: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { confirmLeaveState.value = true }
            .padding(vertical = 15.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = "退出群聊", fontSize = 16.sp, color = dangerRed)
    }

    // Non-owners get neither the divider nor the dismiss row, so confirmDismissState can only be
    // raised for an owner.
    if (group.iAmOwner) {
        DividerLine()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { confirmDismissState.value = true }
                .padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = "解散群聊", fontSize = 16.sp, color = dangerRed)
        }
    }
}
