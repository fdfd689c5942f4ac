/*
 * Single-slot Compose state for one scan result: a later put overwrites an unconsumed one, blank
 * values are ignored, and take returns the pair while emptying the slot.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 扫码结果暂存槽：[put] 存入，[take] 取走消费。 */
object PendingScan {
    var pending by mutableStateOf<Pair<String, String>?>(null)   // (type, value)
        private set

    fun put(type: String, value: String) {
        if (value.isBlank()) return
        pending = type to value
    }

    /** 取走并清空，避免重复处理。 */
    fun take(): Pair<String, String>? = pending.also { pending = null }

    fun clear() { pending = null }
}
