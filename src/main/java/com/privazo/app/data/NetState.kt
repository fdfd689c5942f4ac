/*
 * Process-wide network state for the UI: system connectivity callbacks and request results move
 * [net] among ONLINE, WEAK and OFFLINE, and [ws] can be set only from inside the module. Only
 * updateSystemNet leaves OFFLINE. The bar and banner getters read both fields, with OFFLINE
 * checked first.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 全局网络状态。进程级单例：
 *  - [net]：由系统网络状态 + 请求结果推导（ONLINE 正常 / WEAK 偏慢 / OFFLINE 断网）。
 *  - [ws]：WebSocket 连接状态（CONNECTED / RECONNECTING…）。
 */
object NetState {
    enum class Net { ONLINE, WEAK, OFFLINE }
    enum class Ws { CONNECTED, CONNECTING, RECONNECTING, CLOSED }

    var net by mutableStateOf(Net.ONLINE)
        private set
    var ws by mutableStateOf(Ws.CLOSED)
        internal set

    private var failures = 0

    /** 系统网络有/没有。 */
    fun updateSystemNet(hasNetwork: Boolean) {
        if (!hasNetwork) { net = Net.OFFLINE; failures = 0 }
        else if (net == Net.OFFLINE) { net = Net.ONLINE; failures = 0 }
        // 有网络但之前是 WEAK：不在此抹掉 WEAK。
    }

    /** 重置连续失败计数并丢弃陈旧的 WEAK 判断。OFFLINE 不动。 */
    fun onForegroundResume() {
        failures = 0
        if (net == Net.WEAK) net = Net.ONLINE
    }

    fun onRequestOk() {
        if (net == Net.OFFLINE) return        // 断网态混着成功不清
        failures = 0
        if (net == Net.WEAK) net = Net.ONLINE
    }

    fun onRequestFail() {
        // Example: from ONLINE, two failures in a row bring failures to 2 and switch to WEAK; a
        // success in between resets the count to 0.
        failures++
        if (failures >= 2 && net == Net.ONLINE) net = Net.WEAK
    }

    /** 是否需要显示状态条（偏慢/断网时；WS 重连时也显示）。 */
    val showBar: Boolean get() = net != Net.ONLINE || ws == Ws.RECONNECTING

    val barText: String get() = when {
        net == Net.OFFLINE -> "网络连接已断开，请检查网络"
        ws == Ws.RECONNECTING -> "连接中断，正在重新连接…"
        net == Net.WEAK -> "当前网络较慢"
        else -> ""
    }

    /** 聊天状态条的三态：
     *  0=正常(无条)、1=重连（WS 未连上）、
     *  2=断网。断网优先级最高（即使 WS 仍是 CONNECTED）。 */
    fun chatBannerState(): Int = when {
        net == Net.OFFLINE -> 2
        // CONNECTING and CLOSED also give 1 here, while showBar reacts only to RECONNECTING.
        ws != Ws.CONNECTED -> 1
        else -> 0
    }
}
