/*
 * Keeps the friend groups, friend requests and blacklist as Compose state, so screens that read
 * them update when a refresh replaces a list. Each action hands Api.run two lambdas: one calls
 * ApiService, reloads the affected lists and then posts the callback through ui, and one receives
 * the error string.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 好友/黑名单/申请，均走 API。 */
object FriendStore {
    private var groups by mutableStateOf<Map<String, List<Friend>>>(emptyMap())
    private var requestsState by mutableStateOf<List<FriendRequest>>(emptyList())
    private var blockedState by mutableStateOf<List<UserBrief>>(emptyList())
    private var accountIdState by mutableStateOf(0L)

    val accountId get() = accountIdState
    /**
     * Flattens the groups in map order, so find and findStar return the first match if an id shows
     * up in more than one group.
     */
    val friends: List<Friend> get() = groups.values.flatten()
    fun grouped(): Map<String, List<Friend>> = groups
    val blocked: List<UserBrief> get() = blockedState
    val requests: List<FriendRequest> get() = requestsState
    /**
     * Counts the requests whose status is 0.
     */
    val pendingRequests get() = requestsState.count { it.status == 0 }

    fun find(id: Long) = friends.firstOrNull { it.id == id }
    fun findStar(starNo: String) = friends.firstOrNull { it.starNo == starNo }

    /** 重置状态；已登录时拉好友分组 + 好友申请。 */
    fun init(accountId: Long) {
        accountIdState = accountId
        // Clears all three lists first, so the previous account's data is gone even if the fetch
        // fails. The blacklist is only filled by syncBlacklist.
        groups = emptyMap(); requestsState = emptyList(); blockedState = emptyList()
        if (Api.loggedIn) Api.run({ sync() }, { })
    }

    fun sync() {
        // If the friends call throws, the exception reaches the caller's error path. A failed
        // requests call resets the list to empty.
        groups = ApiService.friends()
        requestsState = runCatching { ApiService.friendRequests() }.getOrDefault(emptyList())
    }

    /**
     * Unlike sync, these two keep the current list when the call fails.
     */
    fun syncRequests() { requestsState = runCatching { ApiService.friendRequests() }.getOrDefault(requestsState) }
    fun syncBlacklist() { blockedState = runCatching { ApiService.blacklist() }.getOrDefault(blockedState) }

    // ---- 好友申请 ----
    // 回调通过 ui { } 切回界面线程执行
    fun accept(id: Long, done: (String?) -> Unit) {
        // Accepting changes the friend list too, so both lists are reloaded before done(null)
        // runs.
        Api.run({ ui ->
            ApiService.handleRequest(id, "accept"); syncRequests(); sync(); ui { done(null) }
        }, done)
    }

    fun reject(id: Long, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.handleRequest(id, "reject"); syncRequests(); ui { done(null) }
        }, done)
    }

    // ---- 搜索 / 申请加好友（needVerify 缺省为 true） ----
    fun search(keyword: String, done: (List<UserBrief>, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.search(keyword)
            ui { done(r, null) }
        }, { done(emptyList(), it) })
    }

    fun apply(toId: Long, message: String, done: (Boolean, Long?, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.applyFriend(toId, message)
            // A reply without needVerify counts as true. For example, {needVerify:false,
            // conversationId:7} reloads the friends and gives done(false, 7, null).
            val needVerify = r.bool("needVerify") ?: true
            if (!needVerify) sync()
            ui { done(needVerify, r.long("conversationId"), null) }
        }, { done(true, null, it) })  // 失败默认按需验证处理
    }

    // ---- 备注 / 删除 / 拉黑 ----
    fun setRemark(id: Long, remark: String, done: (String?) -> Unit) {
        Api.run({ ui -> ApiService.setRemark(id, remark); sync(); ui { done(null) } }, done)
    }

    fun delete(id: Long, done: (String?) -> Unit) {
        Api.run({ ui -> ApiService.deleteFriend(id); sync(); ui { done(null) } }, done)
    }

    fun block(id: Long, done: (String?) -> Unit) {
        // Only the blacklist is reloaded here, not the friend groups.
        Api.run({ ui -> ApiService.block(id); syncBlacklist(); ui { done(null) } }, done)
    }

    fun unblock(id: Long, done: (String?) -> Unit) {
        Api.run({ ui -> ApiService.unblock(id); syncBlacklist(); ui { done(null) } }, done)
    }

    data class Detail(val user: UserBrief?, val isFriend: Boolean, val blocked: Boolean, val remark: String)

    fun detail(id: Long, done: (Detail?, String?) -> Unit) {
        Api.run({ ui ->
            val d = ApiService.userDetail(id)
            ui { done(Detail(d.user, d.isFriend, d.blocked, d.remark), null) }
        }, { done(null, it) })
    }
}
