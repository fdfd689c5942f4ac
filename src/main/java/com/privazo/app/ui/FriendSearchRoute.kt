/*
 * Turns a star-number argument into a screen by starting a search, showing a placeholder until
 * results arrive, then opening the matched user's details or the add-friend flow prefilled with
 * that number. The search writes into a remembered state holder, so a new value recomposes into
 * the next branch.
 */
package com.privazo.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privazo.app.data.UserBrief
import com.privazo.app.ui.components.showToast
import com.privazo.app.ui.screens.AddFriendScreen
import com.privazo.app.ui.screens.FriendDetailScreen
import com.privazo.app.ui.theme.TextSecondary

/** 通过星号搜索：匹配到用户 → 详情页；未匹配 → 加好友流程。 */
internal class FriendSearchRoute(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val starNo = entry.arguments?.getString("starNo") ?: ""
        // While this stays null the placeholder shows, and any list, even an empty one, ends
        // loading.
        val found = remember { mutableStateOf<List<UserBrief>?>(null) }
        // The effect is keyed on starNo, so the search reruns when the argument changes but not on
        // each recomposition.
        LaunchedEffect(starNo) { friendSearch(starNo, found, context) }
        val users = found.value
        // 按 starNo 精确匹配搜索结果
        val match = users?.firstOrNull { it.starNo == starNo }
        // An id of 0 or less counts as no match. For example, results whose starNo differ from the
        // argument give friendId 0 and lead to the add-friend screen.
        val friendId = match?.id ?: 0L
        when {
            users == null -> Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
                Text("查找中…", color = TextSecondary, fontSize = 14.sp)
            }
            // A conversation id of 0 or below means no conversation is opened. In that case onMore
            // does nothing, while onMessage shows a toast instead.
            friendId > 0L -> FriendDetailScreen(
                userId = friendId,
                onBack = { navController.popBackStack() },
                onMore = { cid ->
                    if (cid > 0L) navController.navigate("conversation/$cid")
                },
                onMessage = { cid ->
                    if (cid > 0L) navController.navigate("conversation/$cid")
                    else showToast(context, "你们还没有聊天记录")
                },
                onMoments = { uid -> navController.navigate("moments?userId=$uid") },
            )
            else -> AddFriendScreen(
                onBack = { navController.popBackStack() },
                onAcceptedConv = { cid -> navController.navigate("conversation/$cid") },
                defaultTarget = starNo,
            )
        }
    }
}
