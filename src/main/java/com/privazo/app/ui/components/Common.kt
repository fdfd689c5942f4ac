/*
 * Shared Compose building blocks for the account screens and the rest of the UI. They cover a
 * short toast, a network image loaded off the main thread, a full-width brand button, a top bar,
 * settings rows with thin dividers, and a dialog drawn as an overlay inside the current layout.
 * The components share no state with each other. Each one keeps only its own remembered state, and
 * colours come from the theme constants. InlineDialog fills its parent and covers whatever is
 * drawn before it, so callers place it after the page in the same Box and hide it themselves.
 */
package com.privazo.app.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privazo.app.data.Api
import com.privazo.app.ui.theme.BgCard
import com.privazo.app.ui.theme.CardGray
import com.privazo.app.ui.theme.DividerColor
import com.privazo.app.ui.theme.TextPrimary
import com.privazo.app.ui.theme.TextSecondary
import com.privazo.app.ui.theme.brandBlue
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 短提示。 */
fun showToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/** 网络图片：相对路径按服务端地址补全；加载中或失败时显示灰底。 */
@Composable
fun NetImage(url: String, modifier: Modifier = Modifier, corner: Dp = 0.dp) {
    // Keyed on url, so a new url drops the previous bitmap and the grey box shows until the new
    // image arrives.
    var bmp by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Restarting on a new url cancels an unfinished download for the previous address.
    LaunchedEffect(url) {
        bmp = withContext(Dispatchers.IO) {
            // Any failure here (bad address, network error, undecodable bytes) becomes null, which
            // leaves only the grey background.
            runCatching {
                // When Api.mediaUrl returns null, the block ends with null without opening a
                // connection.
                val bytes = URL(Api.mediaUrl(url) ?: return@runCatching null).readBytes()
                // decodeByteArray returns null for data it cannot decode, which also ends as null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    // The clip comes before the background, so the grey fill and the cropped image share the same
    // rounded corners.
    Box(modifier.clip(RoundedCornerShape(corner)).background(CardGray)) {
        // matchParentSize makes the image take the size the caller's modifier gives the box,
        // rather than letting the bitmap size the box.
        bmp?.let { Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize()) }
    }
}

/** 主按钮：品牌色、通栏。 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = enabled,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(containerColor = brandBlue, contentColor = Color.White),
    ) { Text(text, color = Color.White) }
}

/** 顶栏：返回箭头 + 标题；white 用于深色背景。 */
@Composable
fun ScreenTopBar(title: String, onBack: () -> Unit, white: Boolean = false, actions: @Composable () -> Unit = {}) {
    // white switches both the tint and the row background: transparent with white content, or the
    // card background with primary text.
    val fg = if (white) Color.White else TextPrimary
    Row(
        Modifier.fillMaxWidth().height(52.dp).background(if (white) Color.Transparent else BgCard),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = fg) }
        // Weight 1f gives the title all free width, which pushes actions to the right end of the
        // bar.
        Text(title, color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        actions()
    }
}

/** 设置行：前置图标、标题、右侧值与箭头。 */
@Composable
fun SettingsRow(
    title: String,
    leading: String? = null,
    value: String = "",
    showArrow: Boolean = true,
    onClick: () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().background(BgCard).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading text and its 12dp gap are added only when leading is given.
        if (leading != null) { Text(leading, fontSize = 18.sp); Spacer(Modifier.width(12.dp)) }
        Text(title, color = TextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // An empty value draws nothing, so rows without a value show just the title and the arrow.
        if (value.isNotEmpty()) Text(value, color = TextSecondary, fontSize = 14.sp)
        if (showArrow) Text("  ›", color = TextSecondary, fontSize = 18.sp)
    }
}

/** 细分隔线。 */
@Composable
fun DividerLine(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(0.5.dp).background(DividerColor))
}

/**
 * 对话框：画在当前窗口内的遮罩 + 卡片（不另开窗口，界面树里能找到它的按钮）。
 * dismissText 为空时没有取消按钮。
 */
@Composable
fun InlineDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = "取消",
    onDismiss: () -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    // The scrim reacts to taps only when there is a cancel button; with dismissText null, the
    // dialog can only be left through confirm.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).clickable(enabled = dismissText != null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(32.dp).clip(RoundedCornerShape(14.dp)).background(BgCard).clickable(enabled = false) {}.padding(20.dp)) {
            Text(title, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Body text and its spacing are skipped when text is empty; extra content goes after
            // it and before the buttons.
            if (text.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Text(text, color = TextSecondary, fontSize = 14.sp) }
            content()
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Neither button hides the dialog itself; onConfirm and onDismiss must clear
                // whatever state makes the caller draw it.
                if (dismissText != null) TextButton(onClick = onDismiss) { Text(dismissText, color = TextSecondary) }
                TextButton(onClick = onConfirm) { Text(confirmText, color = brandBlue) }
            }
        }
    }
}
