/*
 * Renders the news feed screen: a top bar with back, title and a refresh action above a lazily
 * built list of posts read from PlanetStore. On first composition a one-shot effect asks the store
 * to refresh its posts and sets a local loaded flag when that first refresh calls back. The flag
 * only decides which hint appears while the list is empty. Tapping a post hands its id to the
 * caller through onOpenPost, and back is likewise left to onBack.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable

import com.privazo.app.data.Api
import com.privazo.app.data.PlanetStore
import com.privazo.app.data.Post
import com.privazo.app.ui.theme.planetBg
import com.privazo.app.ui.theme.planetTextSub

/**
 * 星球快讯列表：顶栏（返回 + 标题 + 刷新）+ 帖子列表。
 */
@Composable
fun NewsListScreen(
    onBack: () -> Unit,
    onOpenPost: (Long) -> Unit,
) {
    // loaded：首批拉取是否已返回——驱动空列表时的提示；刷新按钮不碰它。
    var loaded by remember { mutableStateOf(false) }
    // Keying on Unit starts the effect once per entry into composition, so recompositions do not
    // refetch; leaving the screen and returning restarts it and also resets loaded, since
    // remembered state is dropped with the composition.
    LaunchedEffect(Unit) {
        Api.run({
            PlanetStore.refreshPosts { loaded = true }
        }) {}
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(planetBg)
    ) {
        // 顶栏——返回 + 标题 + 右侧刷新
        Row(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping to CircleShape before clickable keeps the press ripple round; the padding
            // placed after clickable lies inside the touch area, enlarging the tap target by 8dp
            // on each side.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "返回",
                Modifier
                    .clip(CircleShape)
                    .clickable { onBack() }
                    .padding(8.dp),
                tint = Color.White
            )
            Text(
                "快讯",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 6.dp)
            )
            // The weighted spacer takes all leftover row width, pushing the refresh text to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // Refresh passes an empty callback, so a manual refresh never changes loaded; if the
            // first fetch has not yet called back, the empty hint keeps showing the loading text.
            Text(
                "刷新",
                color = planetTextSub,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable { PlanetStore.refreshPosts {} }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }

        // The list's content reads this composition's posts (the store is written from background threads).
        val posts = PlanetStore.posts
        LazyColumn(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(vertical = 12.dp)
        ) {
            // The hint only fills the list while posts is empty; once any post arrives it drops
            // out whatever loaded says.
            if (posts.isEmpty()) {
                item { EmptyPostsHint(loaded) }
            }
            // Keys come from post ids, so ids must be unique within the list: LazyColumn rejects
            // duplicate keys, and stable keys let rows keep their state when posts are reordered
            // or inserted.
            items(
                posts,
                key = { it.id },
            ) { post ->
                NewsPostRow(post, onOpenPost)
            }
            // 列表底部留白
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/** 列表为空时的提示：加载中 / 暂无快讯 */
@Composable
private fun EmptyPostsHint(loaded: Boolean) {
    Text(if (loaded) "暂无快讯" else "加载中…", color = planetTextSub, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(24.dp))
}

/** 一条快讯：沿用星球的帖子卡片 */
@Composable
private fun NewsPostRow(post: Post, onOpenPost: (Long) -> Unit) {
    PostCard(post, onOpenPost)
}
