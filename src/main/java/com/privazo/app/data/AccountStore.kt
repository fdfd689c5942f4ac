package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 当前登录账号：id 来自会话，资料由 /user/me 回写。 */
object AccountStore {
    var current by mutableStateOf(Account())
        private set

    val loggedIn: Boolean get() = Api.loggedIn && Api.userId != 0L
    val currentId: Long get() = if (loggedIn) Api.userId else 0L

    fun init() {
        current = Account(id = currentId, phone = Api.loginPhone)
    }

    fun applyMe(me: Account) {
        current = me
    }

    fun logout() {
        current = Account()
    }
}
