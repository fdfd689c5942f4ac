package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 会话生命周期：登录后编排 / refreshMe / logout / updateProfile。
 */
object Session {

    /** 登录手机号的国际区号。 */
    var loginPhoneArea by mutableStateOf("+86")

    /** 登录/注册成功后的统一编排（onLoggedIn）：保存会话 → 拉 /me → 连接 WS → 同步好友/会话/星球。 */
    fun onLoggedIn(loginPhone: String, notify: (String) -> Unit = {}) {
        // The token is saved as an empty string when none is set; the refresh token is kept.
        Api.saveSession(Api.token.orEmpty(), Api.getSecure("auth.refresh"), Api.userId, loginPhone)
        Api.scope.launch {
            refreshMe()
            // This still runs if refreshMe fails, because refreshMe swallows its own errors.
            WsClient.connect()
            // 依次加载好友/会话/星球，单项失败不影响其余
            runCatching { FriendStore.sync() }
            runCatching { ConversationStore.sync() }
            runCatching { PlanetStore.load() }
        }
    }

    /** 拉取 /me 并回写账户与设置；失败时忽略。 */
    fun refreshMe() {
        val me = runCatching { ApiService.me() }.getOrNull() ?: return
        AccountStore.applyMe(me)
        SettingsStore.applyMe(me)
    }

    /** 注销：断开 WS + 清会话 + 按账户刷新状态；原先有 token 时通知后端注销。 */
    fun logout() {
        // The token is read before clearSession: it tells whether a server-side logout is needed,
        // and that request carries it.
        val old = Api.token
        WsClient.disconnect()
        Api.clearSession()
        AppState.refreshForAccount()
        if (!old.isNullOrBlank()) {
            // Local state is already cleared, so a failed server logout is ignored and the user
            // stays logged out.
            Api.scope.launch {
                runCatching { ApiService.logout(old) }
            }
        }
    }

    /** 更新资料（updateProfile）：成功后刷新 /me、回写账户并回调 done(null)；失败回调错误信息。 */
    fun updateProfile(
        nickname: String,
        emoji: String,
        gender: Int,
        birthday: String,
        done: (String?) -> Unit = {},
    ) {
        Api.run({ d ->
            val body = profileBody(
                nickname = nickname,
                gender = gender,
                birthday = birthday.ifBlank { null },
                emoji = emoji,
            )
            val me = ApiService.updateProfile(body)
            // refreshMe swallows its own failures, so they never reach the error callback.
            refreshMe()
            d {
                me?.let { AccountStore.applyMe(it) }
                done(null)
            }
        }, { done(it) })
    }

    /** 静默刷新 /me，不阻塞调用方，失败忽略。 */
    fun silentRefresh(scope: CoroutineScope) {
        // This also catches exceptions thrown by the applyMe calls, which refreshMe does not
        // guard.
        scope.launch { runCatching { refreshMe() } }
    }

    /** profileBody(...) —— 只带传入的非空字段。 */
    fun profileBody(
        nickname: String? = null,
        avatar: String? = null,
        gender: Int? = null,
        birthday: String? = null,
        signature: String? = null,
        patText: String? = null,
        emoji: String? = null,
    ): JsonObject {
        // Keys keep this insertion order in the serialized body.
        val m = LinkedHashMap<String, JsonElement>()
        nickname?.let { m["nickname"] = it.toJsonValue() }
        avatar?.let { m["avatar"] = it.toJsonValue() }
        gender?.let { m["gender"] = it.toJsonValue() }
        birthday?.let { m["birthday"] = it.toJsonValue() }
        signature?.let { m["signature"] = it.toJsonValue() }
        patText?.let { m["patText"] = it.toJsonValue() }
        emoji?.let { m["emoji"] = it.toJsonValue() }
        return JsonObject(m)
    }
}
