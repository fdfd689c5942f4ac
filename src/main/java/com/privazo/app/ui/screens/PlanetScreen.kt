/*
 * Builds the home planet screen in Compose: an account card, a two-column grid of enabled modules,
 * a row of news and service entries, a feed of post cards, and a floating support button.
 * PlanetScreen fetches modules and posts once through PlanetStore and then reads them back from
 * that store, so the store is the state shared between the fetch and the lists. Navigation leaves
 * only through the callbacks: module cards pass a title and the route from routeOf, and post cards
 * pass the post id. ModuleCard also calls routeOf to pick its label, so the label and the
 * navigation target always agree.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import com.privazo.app.data.Account
import com.privazo.app.data.AccountStore
import com.privazo.app.data.Api
import com.privazo.app.data.PlanetModule
import com.privazo.app.data.PlanetStore
import com.privazo.app.data.Post
import com.privazo.app.ui.components.NetImage
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.theme.BrandBlueDeep
import com.privazo.app.ui.theme.brandBlue
import com.privazo.app.ui.theme.gold
import com.privazo.app.ui.theme.planetBg
import com.privazo.app.ui.theme.planetBgDeep
import com.privazo.app.ui.theme.planetCard
import com.privazo.app.ui.theme.planetTextSub

/** 功能模块图标：key → emoji 占位涂鸦 */
fun moduleEmojiFor(key: String): String = when (key) {
    "drama" -> "🎞️"; "live" -> "📹"; "game" -> "🎮"; "mall" -> "🛒"
    "farm" -> "🌱"; "task" -> "🎯"; "support" -> "💬"
    else -> "🌌"
}

/** 星球（主页） */
@Composable
fun PlanetScreen(onOpen: (String, String) -> Unit, onOpenPost: (Long) -> Unit, onOpenSupport: () -> Unit,
                 onOpenNews: () -> Unit = {}) {
    // Kept for showToast, both in the fetch error handler and in ServiceEntry's "更多服务" card.
    val context = LocalContext.current
    // Read once per composition and handed to AccountHeader, which renders whatever account this
    // returns.
    val account = AccountStore.current
    // remember keeps the flag across recompositions; it starts false, so both empty-state hints
    // read as loading until the fetch settles.
    var loaded by remember { mutableStateOf(false) }
    // The key Unit never changes, so the fetch runs once when the screen enters composition rather
    // than on every recomposition, and leaving the composition cancels it.
    LaunchedEffect(Unit) {
        // loaded becomes true only after both PlanetStore.load() and loadPosts() have returned
        // inside the block. LoadingHint and EmptyPosts use it to tell "still loading" apart from
        // "loaded but empty". A failed fetch ends the loading too, and its error is shown.
        Api.run({ PlanetStore.load(); PlanetStore.loadPosts(); loaded = true }) { loaded = true; showToast(context, it) }
    }

    // The list's content reads these values of this composition: a store written from a background
    // thread must not change them between the list's measure passes.
    val modules = PlanetStore.modules
    // Same snapshot rule as modules: the list below reads this local value, not the store.
    val posts = PlanetStore.posts
    // 全屏渐变背景
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(planetBg, planetBgDeep, planetBgDeep)))) {
        // Only the list is inset below the status bar; the gradient Box behind it is not, so the
        // background still fills the area under the status bar.
        LazyColumn(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            // ❶ 账户卡
            item { AccountHeader(account, onOpen) }
            // ❷ 功能模块网格（两列一行，取启用的）
            val enabled = modules.filter { it.enabled }
            // For example, five enabled modules become rows of 2, 2 and 1; the lone card in the
            // last row is kept at half width by ModuleRow.
            val rows = enabled.chunked(2)
            // Also shown when modules exist but none are enabled, which reads "暂无可用模块" once loaded
            // is true.
            if (rows.isEmpty()) item { LoadingHint(loaded) }
            // These rows have no key, so they are identified by position and shift when the set of
            // enabled modules changes.
            items(rows) { row -> ModuleRow(row, onOpen) }
            // 新闻入口
            item { ServiceEntry(context, onOpenNews) }
            // ❸ 帖子列表
            if (posts.isEmpty()) {
                // Appears only while the feed is empty; the first loaded post replaces it.
                item { EmptyPosts(loaded) }
            }
            // Keying by id preserves each card's state across reorders, but ids must be unique,
            // because LazyColumn rejects a key that is used twice.
            items(posts, key = { it.id }) { p -> PostCard(p, onOpenPost) }
            // Bottom gap, so the last card does not end flush with the list edge.
            item { Spacer(Modifier.height(12.dp)) }
        }
        // 右下角固定「共益客服」入口
        Row(
            Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 18.dp).clip(RoundedCornerShape(22.dp))
                .background(Brush.linearGradient(listOf(BrandBlueDeep, brandBlue)))
                .clickable { onOpenSupport() }.padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { Text("💬", fontSize = 15.sp); Spacer(Modifier.width(6.dp)); Text("共益客服", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
    }
}

/** 模块行动 → 路由名（未开放为敬请期待） */
internal fun routeOf(m: PlanetModule): String = when (val a = m.action) {
    "toast" -> "placeholder/${m.key}"; "support" -> "support"; "news" -> "news"
    "post" -> "news"   // 帖子汇总占位
    else -> if (a.startsWith("http")) m.action else "placeholder/${m.key}"
}

/** 入口卡：圆角图标块 + 标题 + 小字 */
@Composable
private fun EntryCard(
    emoji: String, title: String, subtitle: String, accent: Color,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    // The caller's modifier comes first, so the weight given by ServiceEntry applies to the whole
    // card. Padding comes after clickable, so the padded area also responds to taps.
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(planetCard)
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(16.dp))
            .clickable { onClick() }.padding(horizontal = 12.dp, vertical = 14.dp)
    ) {
        // The accent colour at 16% alpha tints the icon tile; the emoji itself stays untinted.
        Box(Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(accent.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
            Text(emoji, fontSize = 17.sp)
        }
        Spacer(Modifier.height(10.dp))
        // No overflow is set, so a long title is simply clipped at one line.
        Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        Text(subtitle, color = planetTextSub, fontSize = 11.sp, maxLines = 1)
    }
}

/** 数值统计：图标 + 数值 + 标签 */
@Composable
internal fun Stat(emoji: String, value: String, label: String) {
    // A stateless layout; the tap target is supplied by the caller (see AccountHeader).
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 16.sp)
        Spacer(Modifier.width(6.dp))
        Column {
            Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(label, color = planetTextSub, fontSize = 11.sp)
        }
    }
}

/** 功能模块卡片 */
@Composable
internal fun ModuleCard(module: PlanetModule, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same surface recipe as EntryCard, with a larger radius and padding.
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(planetCard)
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(18.dp))
            .clickable { onClick() }.padding(16.dp)
    ) {
        // The tile colour is fixed for every module, unlike EntryCard's per-card accent.
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(13.dp)).background(Color(0x1AFF8A4C)), contentAlignment = Alignment.Center) {
            Text(moduleEmojiFor(module.key), fontSize = 20.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(module.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(3.dp))
        // Matches routeOf: cards whose route is a placeholder read 敬请期待.
        Text(if (routeOf(module).startsWith("placeholder/")) "敬请期待" else "进入", color = gold, fontSize = 11.sp)
    }
}

/** 帖子卡片 */
@Composable
fun PostCard(p: Post, onOpenPost: (Long) -> Unit, dark: Boolean = true) {
    // Only the first media item is shown; posts without media get no image.
    val media = p.media.firstOrNull()
    // s is null when there is no media or no url, and that skips the image block below.
    val s = media?.url?.let { Api.mediaUrl(it) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp))
            .background(planetCard).clickable { onOpenPost(p.id) }.padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (p.hot) {
                // The badge is drawn only for hot posts and pushes the title to the right by its
                // width plus 6dp.
                Text("热门", Modifier.clip(RoundedCornerShape(5.dp)).background(gold).padding(horizontal = 5.dp, vertical = 1.dp),
                    color = planetBgDeep, fontSize = 10.sp)
                Spacer(Modifier.width(6.dp))
            }
            // weight(1f) gives the title the rest of the row. A blank title falls back to the
            // first 20 characters of the summary, so a 50-character summary yields a 20-character
            // heading.
            Text(p.title.ifBlank { p.summary.take(20) }, Modifier.weight(1f), color = Color.White,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The spacer sits inside the condition, so image-less posts do not get an extra 10dp gap.
        if (s != null) { Spacer(Modifier.height(10.dp)); NetImage(s, Modifier.fillMaxWidth().height(150.dp), 10.dp) }
        Spacer(Modifier.height(6.dp))
        Text(p.summary, color = planetTextSub, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Posts with no author are credited to "共益星球".
            Text(p.author?.displayName ?: "共益星球", color = planetTextSub, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp)); Text(p.publishedAt, color = planetTextSub, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // Both counts share one Text, so the liked state turns both gold, not just the heart.
            Text("♡ ${p.likeCount}   💬 ${p.commentCount}", color = if (p.liked) gold else planetTextSub, fontSize = 11.sp)
        }
    }
}

/** 账户卡：头像表情、昵称、星号，星豆与星球人数 */
@Composable
private fun AccountHeader(account: Account, onOpen: (String, String) -> Unit) {
    // The first padding is the outer margin and the second is the inner padding; clip and
    // background sit between them, so the card is inset 16dp from the screen edge.
    Column(Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(20.dp)).background(planetCard).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 48dp box with a 24dp corner radius is a full circle.
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)).background(Color(0x33FFFFFF)), contentAlignment = Alignment.Center) {
                Text(account.emoji.ifBlank { "🙂" }, fontSize = 24.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(account.nickname.ifBlank { "星球居民" }, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text("星号 ${account.starNo}", color = planetTextSub, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth()) {
            // Only the beans stat is tappable; it opens the route "me/beans" with the title "星豆".
            Box(Modifier.weight(1f).clickable { onOpen("星豆", "me/beans") }) { Stat("💰", "${account.beans}", "星豆") }
            // The resident and online counts come straight from PlanetStore, not from the account.
            Box(Modifier.weight(1f)) { Stat("🌍", "${PlanetStore.userCount}", "居民") }
            Box(Modifier.weight(1f)) { Stat("🟢", "${PlanetStore.onlineCount}", "在线") }
        }
    }
}

/** 模块为空时的提示：加载中 / 暂无模块 */
@Composable
private fun LoadingHint(loaded: Boolean) {
    // Once loaded is true this reads "暂无可用模块" even if the fetch failed, because the error handler
    // also sets loaded.
    Text(if (loaded) "暂无可用模块" else "加载中…", color = planetTextSub, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(24.dp))
}

/** 一行两个模块卡；单个时占半行 */
@Composable
private fun ModuleRow(row: List<PlanetModule>, onOpen: (String, String) -> Unit) {
    // Vertical padding of 6dp per row gives 12dp between consecutive rows, matching the 12dp
    // horizontal gap.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        row.forEachIndexed { i, m ->
            if (i > 0) Spacer(Modifier.width(12.dp))
            // A tap passes the module name as the title and routeOf's result as the route.
            ModuleCard(m, Modifier.weight(1f)) { onOpen(m.name, routeOf(m)) }
        }
        // With one card, a 12dp spacer plus a weight(1f) filler take the second slot, so the lone
        // card has the same width as a card in a full row.
        if (row.size == 1) { Spacer(Modifier.width(12.dp)); Spacer(Modifier.weight(1f)) }
    }
}

/** 服务入口：快讯 + 更多服务 */
@Composable
private fun ServiceEntry(context: Context, onOpenNews: () -> Unit) {
    // Both cards take weight(1f), so they split the row evenly around the 12dp gap.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        EntryCard("📰", "星球快讯", "最新动态", brandBlue, Modifier.weight(1f)) { onOpenNews() }
        Spacer(Modifier.width(12.dp))
        // This card does not navigate; it only shows a toast.
        EntryCard("✨", "更多服务", "敬请期待", gold, Modifier.weight(1f)) { showToast(context, "更多服务敬请期待") }
    }
}

/** 帖子为空时的提示 */
@Composable
private fun EmptyPosts(loaded: Boolean) {
    // This has the same loading and loaded split as LoadingHint, but for the post feed.
    Text(if (loaded) "还没有帖子" else "帖子加载中…", color = planetTextSub, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(24.dp))
}
