/*
 * Holds display, privacy and system settings as Compose state, so screens redraw when a value
 * changes. init reads stored values and applyMe syncs account fields. Some toggles write straight
 * to Store; others change the state first, call ApiService through Api.run, and restore the
 * previous value with lastError in the failure callback. loadSystem fetches server configs, the
 * line list and teen rules in one coroutine. It then re-applies the stored line, which swaps the
 * ApiConfig addresses and reconnects WsClient.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/** 设置中心数据：字号/开关/系统参数/支付密码。 */
object SettingsStore {
    const val PAY_LOCK_AFTER = 5
    const val PAY_LOCK_MINUTES = 30

    var fontSizeLevel by mutableStateOf(1)
    var fontLabels by mutableStateOf(listOf("标准", "较大", "特大"))
    /**
     * Levels map 0→0.85, 1→1.0, 2→1.15 and 3→1.3, and any other value is clamped first, so 7
     * scales like 3.
     */
    val fontScale: Float get() = when (fontSizeLevel.coerceIn(0, 3)) {
        0 -> 0.85f; 2 -> 1.15f; 3 -> 1.3f; else -> 1.0f
    }
    private var readReceipt by mutableStateOf(true)
    private var onlineVisible by mutableStateOf(true)
    private var friendVerify by mutableStateOf(true)
    private var youthMode by mutableStateOf(false)
    fun readReceiptState(): Boolean = readReceipt
    /**
     * JvmName gives each of these setters a separate JVM name, which keeps it from clashing with
     * the accessor generated for the private delegated property.
     */
    @JvmName("applyReadReceipt") fun setReadReceipt(v: Boolean) { readReceipt = v }
    fun onlineVisibleState(): Boolean = onlineVisible
    @JvmName("applyOnlineVisible") fun setOnlineVisible(v: Boolean) { onlineVisible = v }
    fun friendVerifyState(): Boolean = friendVerify
    @JvmName("applyFriendVerify") fun setFriendVerify(v: Boolean) { friendVerify = v }

    @JvmName("applyYouthMode") fun setYouthMode(v: Boolean) { youthMode = v }
    fun youthModeState(): Boolean = youthMode
    var teenRules by mutableStateOf("")
    var teenEnabled by mutableStateOf(true)
    var reportReasons by mutableStateOf(listOf("垃圾广告","色情低俗","诈骗","辱骂骚扰","侵权","其他"))
    var lineIndex by mutableStateOf(0)
        private set
    var lines by mutableStateOf<List<LineInfo>>(emptyList())
        internal set
    var accountId by mutableStateOf(0L)
        private set

    private var hasPayPwd by mutableStateOf(false)
    fun payPwdState(): Boolean = hasPayPwd
    @JvmName("applyHasPayPwd") fun setHasPayPwd(v: Boolean) { hasPayPwd = v }
    var lastError by mutableStateOf<String?>(null)

    fun init(accountId: Long) {
        this.accountId = accountId
        // Font size and the toggles are keyed by account, but the line choice is read under
        // account 0, so every account on the device shares it.
        fontSizeLevel = Store.getInt(accountId, "font_size", 1).coerceIn(0, 3)
        setOnlineVisible(Store.getBool(accountId, "online_visible", true))
        setReadReceipt(Store.getBool(accountId, "read_receipt", true))
        lineIndex = Store.getInt(0L, "line", 0)
    }

    /** 同步账号的隐私字段。 */
    fun applyMe(account: Account, raw: JsonObject? = null) {
        this.accountId = account.id
        setFriendVerify(account.friendVerify)
        setYouthMode(account.teenMode)
        (raw?.get("readReceipt") as? JsonPrimitive)?.booleanOrNull?.let {
            setReadReceipt(it); Store.putBool(account.id, "read_receipt", it)
        }
    }

    fun setFontLevel(i: Int) {
        fontSizeLevel = i.coerceIn(0, 3)
        Store.putInt(accountId, "font_size", fontSizeLevel)
    }

    /**
     * The switch flips at once, and Store is written only in the ui block after the server call.
     * The failure callback puts the old value back.
     */
    fun updateReadReceipt(value: Boolean) {
        val old = readReceiptState()
        setReadReceipt(value)
        Api.run({ ui -> ApiService.setReadReceipt(value)
                  ui { Store.putBool(accountId, "read_receipt", value) } },
            { setReadReceipt(old); lastError = it })
    }

    fun updateOnlineVisible(value: Boolean) {
        // This setting lives only in memory and Store, with no server call.
        setOnlineVisible(value)
        Store.putBool(accountId, "online_visible", value)
    }

    fun updateFriendVerify(value: Boolean) {
        val old = friendVerifyState()
        setFriendVerify(value)
        Api.run({ ui -> ApiService.friendVerify(value); ui {} }, { setFriendVerify(old); lastError = it })
    }

    fun updateYouthMode(value: Boolean) {
        // Only the in-memory state changes, and nothing is stored or sent.
        setYouthMode(value)
    }

    /**
     * An out-of-range index is still saved, and applyLine then does nothing because getOrNull
     * yields null.
     */
    fun setLine(i: Int) {
        lineIndex = i
        Store.putInt(0L, "line", i)
        applyLine()
    }

    /** 选中的线路生效：ApiConfig 改用它的地址，WS 重连到它。 */
    private fun applyLine() {
        val l = lines.getOrNull(lineIndex) ?: return
        // Skipping identical addresses keeps a live socket open, for example when loadSystem
        // re-applies the line that is already in use.
        if (ApiConfig.baseUrl == l.baseUrl && ApiConfig.wsUrl == l.wsUrl) return
        ApiConfig.baseUrl = l.baseUrl; ApiConfig.wsUrl = l.wsUrl
        WsClient.disconnect(); WsClient.connect()
    }

    fun loadSystem(scope: CoroutineScope) {
        scope.launch {
            // Each fetch has its own runCatching, so a failed configs call still lets the lines
            // and teen rules load.
            runCatching {
                val c = ApiService.configs()
                (c?.get("fontLevels") as? JsonArray)?.let { a -> fontLabels = a.map { it.jsonPrimitive.content } }
                (c?.get("reportReasons") as? JsonArray)?.let { a -> reportReasons = a.map { it.jsonPrimitive.content } }
                (c?.get("teenModeEnabled") as? JsonPrimitive)?.booleanOrNull?.let { teenEnabled = it }
            }
            runCatching { lines = ApiService.lines() }
            // A line chosen before (a stored choice) applies again once the list has loaded.
            Store.getInt(0L, "line", -1).let { if (it >= 0) setLine(it) }
            runCatching { teenRules = ApiService.text("teen_rules") }
        }
    }

    /** 支付密码简单规则校验。 */
    fun payPwdRuleError(pwd: String): String? {
        if (pwd.length != 6 || !pwd.all { it.isDigit() }) return "支付密码必须是 6 位数字"
        if (pwd.toSet().size == 1) return "支付密码不能全部相同"
        // asc is true when every digit steps up by one, as in 123456, and desc when every digit
        // steps down by one, as in 654321. 135790 fails both checks, so it is accepted.
        val asc = pwd.map { it - '0' }.zipWithNext().all { (a, b) -> b - a == 1 }
        val desc = pwd.map { it - '0' }.zipWithNext().all { (a, b) -> a - b == 1 }
        if (asc || desc) return "支付密码不能是连续数字"
        return null
    }
}
