/*
 * Measures latency to the selected line, falling back to the first fetched line when the stored
 * index has no entry.
 */
package com.privazo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.privazo.app.data.ApiService
import com.privazo.app.data.LineInfo
import com.privazo.app.data.SettingsStore

// 测速当前节点
suspend fun settingsScreenPingLine(
    pingResult: MutableState<String>,
    pinging: MutableState<Boolean>,
    d: suspend (() -> Unit) -> Unit,
) {
    var line: LineInfo? = SettingsStore.lines.getOrNull(SettingsStore.lineIndex)
    if (line == null) {
        val list = ApiService.lines()
        // The index is reset to 0 even when the fetched list is empty, and line then stays null.
        SettingsStore.setLine(0)
        line = list.getOrNull(0)
    }
    // -1 marks "no line"; any negative result is shown as unavailable.
    val ms = if (line != null) ApiService.ping(line) else -1L
    d { pingResult.value = if (ms >= 0) "$ms ms" else "不可用"; pinging.value = false }
}
