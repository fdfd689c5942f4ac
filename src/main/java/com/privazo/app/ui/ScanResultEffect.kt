package com.privazo.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.privazo.app.data.Api
import com.privazo.app.data.ApiService
import com.privazo.app.data.ConversationStore
import com.privazo.app.data.ScanResult
import com.privazo.app.ui.components.showToast

/**
 * 扫码页弹出后，由其下面的页面取走 [ScanResult]：用户 → scanUser；群 → 群信息（未入群且允许扫码时先入群）；
 * 6-12 位数字先按用户查，再按群号；链接交给浏览器；其余文字提示出来。
 */
@Composable
internal fun ScanResultEffect(navController: NavHostController) {
    val context = LocalContext.current
    val current by navController.currentBackStackEntryAsState()
    val route = current?.destination?.route
    val pending = ScanResult.pending
    LaunchedEffect(pending, route) {
        if (pending == null || route == null || route == "scan") return@LaunchedEffect
        val (type, value) = ScanResult.take() ?: return@LaunchedEffect
        when (type) {
            "user" -> navController.navigate("scanUser/${Uri.encode(value)}")
            "group" -> resolveGroup(value, false, navController, context)
            "maybenumber" -> Api.run({ ui ->
                val user = runCatching { ApiService.byStarNo(value) }.getOrNull()
                ui { if (user != null) navController.navigate("scanUser/$value") else resolveGroup(value, true, navController, context) }
            }) { showToast(context, it) }
            "url" -> runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { showToast(context, "无法打开链接：$value") }
            else -> showToast(context, "扫描结果：$value")
        }
    }
}

private fun resolveGroup(groupNo: String, fallbackUser: Boolean, navController: NavHostController, context: Context) {
    Api.run({ ui ->
        var preview = runCatching { ApiService.groupByNo(groupNo) }.getOrNull()
        var joined = false
        if (preview != null && !preview.isMember && preview.qrJoin) {
            joined = ApiService.joinGroupByNo(groupNo).first
            if (joined) { ConversationStore.sync(); preview = preview.copy(isMember = true) }
        }
        ui {
            if (joined) showToast(context, "已加入群聊「${preview?.name}」")
            else if (preview != null && !preview.isMember) showToast(context, "该群未开启扫码入群")
            openResolvedGroup(preview, navController, fallbackUser, groupNo, context)
        }
    }) { showToast(context, it) }
}
