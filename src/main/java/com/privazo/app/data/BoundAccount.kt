package com.privazo.app.data

// 绑定的账号
data class BoundAccount(val id: Long, val starNo: String, val nickname: String, val emoji: String = "", val avatar: String = "", val isCurrent: Boolean = false, val beans: Int = 0)
