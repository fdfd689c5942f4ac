/*
 * Passes one type/value pair between screens in the same process through Compose-observable state,
 * and ignores blank values.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 进程内的「一次性扫描结果」传递 —— 单例 + mutableState。
 * 空白的值不记录；take() 取走后即清空。
 */
object ScanResult {
    var pending by mutableStateOf<Pair<String, String>?>(null)
        private set
    /**
     * A later put overwrites any pair not yet taken.
     */
    fun put(type: String, value: String) { if (value.isBlank()) return; pending = type to value }
    /** 取走并清空（一次性） */
    fun take(): Pair<String, String>? { val v = pending; pending = null; return v }
    fun clear() { pending = null }
}
