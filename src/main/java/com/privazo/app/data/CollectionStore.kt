/*
 * Keeps the logged-in account's server-side collection list in Compose state, so readers of items
 * or loading recompose on change. init clears the list and loads it when logged in. remove sends
 * one DELETE carrying every id, then drops matching entries locally and calls done with null; the
 * error handler passes its value to done.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

// 「我的收藏」:已登录账号的服务端收藏
object CollectionStore {
    private var accountId: Long = 0
    var items: List<CollectionItem> by mutableStateOf(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set

    // 初始化:记账号 id,已登录就马上拉列表
    fun init(accountId: Long) {
        this.accountId = accountId
        // Cleared first so entries from an earlier account never linger.
        items = emptyList()
        if (Api.loggedIn) Api.run({ load() }, {})
    }

    // 拉取服务端收藏列表
    fun load() {
        loading = true
        try {
            items = ApiService.collections()
        } finally {
            loading = false
        }
    }

    // 删除(单删/多选/全选 -> 统一 DELETE /collects {ids:[...]})
    fun remove(ids: Set<String>, done: (String?) -> Unit) {
        Api.run({ d ->
            val payload = buildJsonObject {
                putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it)) } }
            }
            Api.delete("/collects", payload)
            d {
                items = items.filterNot { it.msgId in ids }
                done(null)
            }
        }, { done(it) })
    }

    /**
     * Deletes every loaded entry by msgId in a single request.
     */
    fun clearAll(done: (String?) -> Unit) = remove(items.map { it.msgId }.toSet(), done)
}
