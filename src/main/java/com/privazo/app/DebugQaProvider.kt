package com.privazo.app

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import com.privazo.app.data.Api

/**
 * 调试 QA 入口（content://com.privazo.app.debugqa）：
 * call("deliverQa", extras{token, refreshToken, userId, phone}) 先投递一个会话；
 * call("consumeQa") 把投递的会话经 Api.saveSession 应用、在 extras 里回报 injected，然后忘掉它。
 */
class DebugQaProvider : ContentProvider() {
    companion object {
        @Volatile private var pending: Bundle? = null
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val out = extras ?: Bundle()
        when (method) {
            "deliverQa" -> pending = Bundle(out)
            "consumeQa" -> {
                val s = pending
                pending = null
                val token = s?.getString("token")
                if (s != null && !token.isNullOrBlank()) {
                    Api.saveSession(token, s.getString("refreshToken"), s.getLong("userId"), s.getString("phone").orEmpty())
                    out.putBoolean("injected", true)
                } else out.putBoolean("injected", false)
            }
        }
        return out
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
