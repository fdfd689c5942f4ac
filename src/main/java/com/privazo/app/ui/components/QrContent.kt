/*
 * Builds QR payload strings for users and groups by prefixing an id, and classifies scanned text
 * into a (type, value) pair.
 */
package com.privazo.app.ui.components

/** 二维码内容协议：privazo://user/星号码 */
object QrContent {
    const val USER_PREFIX = "privazo://user/"
    const val GROUP_PREFIX = "privazo://group/"

    fun user(starNo: String) = "$USER_PREFIX$starNo"
    fun group(groupNo: String) = "$GROUP_PREFIX$groupNo"

    /** 解析：返回 (类型, 值)，类型 user/group/url/maybenumber/text */
    fun parse(raw: String): Pair<String, String> {
        val t = raw.trim()
        return when {
            t.startsWith(USER_PREFIX, true) -> "user" to t.substring(USER_PREFIX.length).trim()
            t.startsWith(GROUP_PREFIX, true) -> "group" to t.substring(GROUP_PREFIX.length).trim()
            t.startsWith("http://", true) || t.startsWith("https://", true) -> "url" to t
            // Only 6 to 12 digits qualify; "12345" falls through to text.
            t.matches(Regex("^\\d{6,12}$")) -> "maybenumber" to t
            else -> "text" to t
        }
    }
}
