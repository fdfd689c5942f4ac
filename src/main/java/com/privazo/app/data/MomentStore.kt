/*
 * Holds one feed of moments as Compose observable state and changes it through network calls. Each
 * action passes Api.run a work block that calls ApiService and then applies the result inside its
 * ui block, plus an error block that receives the message. The moments list is replaced with a new
 * list on every change rather than edited in place, so observers see each update. owner picks
 * which feed is loaded: open replaces the list and cursor, loadMore extends it, and the other
 * actions patch or remove single entries found by id.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 共享动态数据层：当前维度 owner、已加载的动态列表、分页游标与加载状态。
 *  - owner == null ：全量流
 *  - owner != null ：该用户维度的动态
 */
object MomentStore {
    var owner by mutableStateOf<Long?>(null); private set
    var moments by mutableStateOf(emptyList<Moment>()); private set
    var cursor by mutableStateOf<Long?>(null); private set
    var loading by mutableStateOf(false)
    /** 最近一次 open() 或点赞失败的错误信息 */
    var lastError by mutableStateOf<String?>(null); private set
    /**
     * Counts only entries marked mine in the first page returned by open; loadMore and publish
     * leave it unchanged.
     */
    var myCount by mutableStateOf(0); private set

    /**
     * 拉取 userId 维度的第一页动态。userId=null 为全量流。
     * 完成后回调 done：成功传 null，失败传错误信息。
     */
    fun open(userId: Long? = null, done: (String?) -> Unit = {}) {
        // owner, list, cursor and myCount are set together only on success, so a failed open keeps
        // the previous feed and only sets lastError.
        Api.run({ ui ->
            val p = ApiService.moments(userId)
            ui {
                owner = userId
                moments = p.list
                cursor = p.nextCursor
                myCount = p.list.count { it.mine }
                loading = false
                done(null)
            }
        }) {
            lastError = it
            loading = false
            done(it)
        }
    }

    /**
     * Does nothing when cursor is null, meaning no further page. Items whose id is already loaded
     * are dropped, so with ids {1,2} loaded and a page of [2,3], only 3 is appended.
     */
    fun loadMore() {
        Api.run({ ui ->
            val c = cursor ?: return@run
            val p = ApiService.moments(owner, c)
            ui {
                val seen = moments.map { it.id }.toSet()
                moments = moments + p.list.filter { it.id !in seen }
                cursor = p.nextCursor
            }
        }) { }
    }

    /** 强制刷新当前维度 */
    fun refresh() { open(owner) }

    /** 发布动态；成功后在全量流（owner == null）或 owner == 0 时把新动态插到列表顶部 */
    fun publish(content: String, location: String?, visibility: Int, media: List<String>, done: (Moment?, String?) -> Unit) {
        Api.run({ ui ->
            val m = ApiService.publishMoment(content, location, visibility, media)
            ui {
                if (m != null) {
                    // The server result is passed to done even when it is null; a null result only
                    // skips the insertion.
                    if (owner == null || owner == 0L) moments = listOf(m) + moments
                }
                done(m, null)
            }
        }) { done(null, it) }
    }

    fun delete(id: Long, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.deleteMoment(id)
            ui {
                moments = moments.filterNot { it.id == id }
                done(null)
            }
        }) { done(it) }
    }

    /** 切换可见范围：改为 1 且当前维度不是 owner == 0 时就地更新该条；否则从当前列表移除 */
    fun setVisibility(id: Long, visibility: Int, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.setMomentVisibility(id, visibility)
            ui {
                // The condition reduces to owner != 0. For example, visibility 1 with owner 5
                // updates the entry in place, while visibility 2, or any visibility with owner 0,
                // removes it.
                if (visibility == 1 && (owner == null || owner != 0L)) {
                    moments = moments.map { if (it.id == id) it.copy(visibility = visibility) else it }
                } else {
                    moments = moments.filterNot { it.id == id }
                }
                done(null)
            }
        }) { done(it) }
    }

    fun toggleLike(id: Long) {
        // Unknown ids are ignored and no request is sent.
        val idx = moments.indexOfFirst { it.id == id }
        if (idx < 0) return
        val old = moments[idx]
        // 乐观更新（含点赞用户列表）
        val me = AccountStore.current.let { a -> UserBrief(a.id, a.starNo, a.nickname, a.avatar, a.emoji) }
        // The current account is added to or removed from likes by id. likeCount is floored at 0,
        // so unliking at 0 stays 0.
        val newLiked = !old.liked
        val newLikes = if (newLiked) old.likes + me else old.likes.filterNot { it.id == me.id }
        val newList = moments.toMutableList().also { l ->
            l[idx] = old.copy(liked = newLiked, likeCount = (old.likeCount + if (newLiked) 1 else -1).coerceAtLeast(0), likes = newLikes)
        }
        moments = newList
        Api.run({ ui ->
            val (liked, count) = ApiService.toggleMomentLike(id)
            // 用服务器返回的状态校正乐观值
            ui {
                // The index is looked up again because the list may have changed while the request
                // ran; a moment removed in the meantime is skipped.
                val i2 = moments.indexOfFirst { it.id == id }
                if (i2 >= 0) {
                    val l2 = moments.toMutableList()
                    l2[i2] = moments[i2].copy(liked = liked, likeCount = count)
                    moments = l2
                }
            }
        }) { e ->
            // 请求失败回滚到点赞前的状态，并把错误暴露给 UI
            val i2 = moments.indexOfFirst { it.id == id }
            // Restores the whole snapshot taken before the toggle, including likes, replacing any
            // other changes made to that entry since.
            if (i2 >= 0) {
                val l2 = moments.toMutableList(); l2[i2] = old; moments = l2
            }
            lastError = e
        }
    }

    fun comment(id: Long, content: String, replyToUserId: Long? = null, done: (MomentComment?, String?) -> Unit) {
        Api.run({ ui ->
            val cm = ApiService.commentMoment(id, content, replyToUserId)
            ui {
                val idx = moments.indexOfFirst { it.id == id }
                // The new comment is appended and the count raised by one only when the server
                // returned a comment and the moment is still loaded.
                if (idx >= 0 && cm != null) {
                    val l = moments.toMutableList()
                    l[idx] = l[idx].copy(commentCount = l[idx].commentCount + 1, comments = l[idx].comments + cm)
                    moments = l
                }
                done(cm, null)
            }
        }) { done(null, it) }
    }

    fun deleteComment(momentId: Long, commentId: Long, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.deleteMomentComment(commentId)
            ui {
                val idx = moments.indexOfFirst { it.id == momentId }
                if (idx >= 0) {
                    val l = moments.toMutableList()
                    // The count is floored at 0 and the comment is removed by id; a moment that is
                    // no longer loaded is left alone.
                    l[idx] = l[idx].copy(commentCount = (l[idx].commentCount - 1).coerceAtLeast(0), comments = l[idx].comments.filterNot { it.id == commentId })
                    moments = l
                }
                done(null)
            }
        }) { done(it) }
    }

    /** 清空缓存 */
    fun clear() { moments = emptyList(); cursor = null; owner = null; myCount = 0; lastError = null }
}
