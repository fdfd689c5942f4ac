/*
 * Renders three group settings rows: mute-all, notices and complaint. The mute row asks
 * GroupStore.muteAll for the opposite of the current flag, then on success calls reloadGroupInfo
 * with all the screen's state holders so the whole screen refreshes. The notice row only reads
 * noticesState, and the complaint row only sets complaintState for the caller to act on.
 */
package com.privazo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.privazo.app.data.GroupInfo
import com.privazo.app.data.GroupNotice
import com.privazo.app.data.GroupStore
import com.privazo.app.ui.components.DividerLine
import com.privazo.app.ui.components.SettingsRow
import com.privazo.app.ui.components.showToast

@Composable
internal fun GroupInfoSettingsRows(
    group: GroupInfo,
    context: Context,
    groupId: Long,
    onBack: () -> Unit,
    infoState: MutableState<GroupInfo?>,
    noticesState: MutableState<List<GroupNotice>>,
    loadingState: MutableState<Boolean>,
    nameTextState: MutableState<String>,
    noticeTextState: MutableState<String>,
    complaintState: MutableState<Boolean>
) {
    // 全员禁言（所有成员可见）
    SettingsRow(
        title = "全员禁言",
        leading = "\uD83D\uDD15",
        value = if (group.muted) "已开启" else "未开启",
        showArrow = false,
        onClick = {
            if (!group.iAmAdmin) {
                // The row is shown to every member, but only admins get past this check.
                showToast(context, "仅群主 / 管理员可操作")
            } else {
                // Sends the inverse flag: for example, muted false requests true.
                GroupStore.muteAll(groupId, !group.muted) { err ->
                    if (err != null) showToast(context, err) else {
                        reloadGroupInfo(
                            groupId, context, onBack, loadingState, infoState,
                            nameTextState, noticeTextState, noticesState
                        )
                        // This group is the value captured when the row was composed, so the
                        // message still reflects the requested change even after the reload
                        // replaces infoState. For example, muted false gives "enabled".
                        showToast(context, if (!group.muted) "已开启全员禁言" else "已解除全员禁言")
                    }
                }
            }
        }
    )
    // The notice row below shows the list size, and a tap toasts only the first notice as
    // "operator：content", or a placeholder when the list is empty.
    DividerLine(Modifier.padding(start = 16.dp))

    // 群通知入口
    SettingsRow(
        title = "群通知",
        leading = "\uD83D\uDD14",
        value = "最近 ${noticesState.value.size} 条",
        onClick = {
            showToast(context, noticesState.value.firstOrNull()?.let { "${it.operatorName}：${it.content}" } ?: "暂无群通知")
        }
    )
    // The complaint row only sets complaintState to true and leaves the follow-up to the caller.
    DividerLine(Modifier.padding(start = 16.dp))

    // 投诉该群
    SettingsRow(title = "投诉该群", leading = "\uD83D\uDEA9", onClick = {
        complaintState.value = true
    })
}
