/*
 * Holds Compose-observable state for the planet screen: modules, user and online counts, a paged
 * post feed and a like switch. load fetches modules, stats and the like config in one block,
 * stores any failure message in lastError, then refreshes posts. The remaining calls go through
 * Api.run, which writes state inside onMain on success and passes a message to the failure block.
 * postsCursor drives paging: refreshPosts and loadPosts replace the list, and loadMorePosts
 * appends to it.
 */
package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonPrimitive

/**
 * 通讯星球共享状态：模块列表、用户/在线统计、posts 朋友圈流及点赞开关。
 */
object PlanetStore {
    var modules by mutableStateOf<List<PlanetModule>>(emptyList()); private set
    var userCount by mutableStateOf(0); private set
    var onlineCount by mutableStateOf(0); private set
    var posts by mutableStateOf<List<Post>>(emptyList()); internal set
    var postsCursor by mutableStateOf<Long?>(null); internal set
    var postsLoading by mutableStateOf(false); private set
    var likeEnabled by mutableStateOf(true)
    var lastError by mutableStateOf<String?>(null)

    /** 重置并清空状态（不重新拉取）。 */
    fun reset() { modules = emptyList(); userCount = 0; onlineCount = 0; posts = emptyList(); postsCursor = null }

    /** 加载模块、统计与配置；异常只记录到 lastError，随后仍刷新 posts。 */
    fun load() {
        runCatching {
            modules = ApiService.planetModules()
            val st = ApiService.planetStats(); userCount = st.userCount; onlineCount = st.onlineCount
            (ApiService.configs()?.get("postLikeEnabled") as? JsonPrimitive)?.let { likeEnabled = it.content.toBoolean() }
        }.onFailure { lastError = it.message }
        // Runs even when the block above failed, so the feed can still load.
        refreshPosts()
    }

    fun refreshPosts(done: (String?) -> Unit = {}) = Api.run({ onMain ->
        val p = ApiService.posts(null, null)
        onMain { posts = p.list; postsCursor = p.nextCursor; done(null) }
    }, { lastError = it; done(it) })

    /** 同步拉取第一页帖子（在 IO 线程调用）。 */
    fun loadPosts() {
        val p = ApiService.posts(null, null)
        posts = p.list; postsCursor = p.nextCursor
    }

    fun loadMorePosts() = Api.run({ onMain ->
        val cur = postsCursor ?: return@run
        val p = ApiService.posts(cur, null)
        onMain {
            // Posts already shown are skipped by id, so overlapping pages add no duplicates; for
            // example, ids 1,2,3 plus a page of 3,4 gives 1,2,3,4.
            val known = posts.map { it.id }.toSet()
            posts = posts + p.list.filter { it.id !in known }
            postsCursor = p.nextCursor
        }
    }, { })

    /** 加载朋友圈详情。 */
    fun detail(id: Long, done: (Post?, String?) -> Unit) = Api.run({ onMain -> val p = ApiService.post(id); onMain { done(p, null) } }, { done(null, it) })

    /** 点赞：本地先切换，失败回滚。 */
    fun toggleLike(id: Long) {
        val i = posts.indexOfFirst { it.id == id }; if (i < 0) return
        val old = posts[i]
        // Optimistic flip before the server answers: a liked post with 5 likes becomes unliked
        // with 4.
        posts = posts.toMutableList().also { it[i] = old.copy(likeCount = old.likeCount + if (old.liked) -1 else 1, liked = !old.liked) }
        Api.run({ onMain -> val (liked, count) = ApiService.toggleLike(id)
            // The server's flag and count replace the guessed values; the index is looked up again
            // because the list may have changed meanwhile.
            onMain { posts.indexOfFirst { it.id == id }.takeIf { j -> j >= 0 }?.let { j -> posts = posts.toMutableList().also { l -> l[j] = posts[j].copy(liked = liked, likeCount = count) } } } }, {
            // Restores the snapshot taken before the flip, then records the message.
            posts.indexOfFirst { it.id == id }.takeIf { j -> j >= 0 }?.let { j -> posts = posts.toMutableList().also { l -> l[j] = old } }; lastError = it
        })
    }

    fun comment(id: Long, content: String, done: (PostComment?, String?) -> Unit) = Api.run({ onMain -> val c = ApiService.comment(id, content)
        // commentCount is raised locally only after the server accepts the comment.
        onMain { posts.indexOfFirst { it.id == id }.takeIf { j -> j >= 0 }?.let { j -> posts = posts.toMutableList().also { l -> l[j] = posts[j].copy(commentCount = posts[j].commentCount + 1) } }; done(c, null) } }, { done(null, it) })

    /**
     * On failure the callback gets 0 together with the message.
     */
    fun forward(id: Long, convIds: List<Long>, done: (Int?, String?) -> Unit) = Api.run({ onMain -> val n = ApiService.forward(id, convIds); onMain { done(n, null) } }, { done(0, it) })

    fun report(targetType: Int, targetId: Long, reason: String, done: (String?) -> Unit) = Api.run({ onMain -> ApiService.report(targetType, targetId, reason); onMain { done(null) } }, { done(it) })
}
