/*
 * Shows a full-screen placeholder for a module key that has no real screen yet. It looks up the
 * module's display name in PlanetStore.modules and takes an emoji from moduleEmojiFor. The layout
 * is a gradient backdrop with a top bar, a rounded emoji tile, two centered messages and a bottom
 * back button. Both the top bar and the button call the caller's onBack.
 */
package com.privazo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privazo.app.data.PlanetStore
import com.privazo.app.ui.components.PrimaryButton
import com.privazo.app.ui.components.ScreenTopBar
import com.privazo.app.ui.theme.planetBg
import com.privazo.app.ui.theme.planetBgDeep
import com.privazo.app.ui.theme.planetCard
import com.privazo.app.ui.theme.planetTextSub

/** 通用占位页，提示“功能开发中” */
@Composable
fun ComingSoonScreen(key: String, onBack: () -> Unit) {
    // find returns the first module whose key matches, and an unknown key falls back to the
    // generic label, so the screen still renders for any key.
    val title = PlanetStore.modules.find { it.key == key }?.name ?: "功能"
    val emoji = moduleEmojiFor(key)
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(planetBg, planetBgDeep)))
    ) {
        Column(Modifier.fillMaxSize()) {
            // white = true is passed here because the bar sits on the dark gradient rather than a
            // light surface.
            ScreenTopBar(title, onBack, white = true)
            Spacer(Modifier.height(80.dp))
            Box(
                Modifier.align(Alignment.CenterHorizontally).size(110.dp).clip(RoundedCornerShape(34.dp)).background(planetCard),
                contentAlignment = Alignment.Center
            ) { Text(emoji, fontSize = 52.sp) }
            Spacer(Modifier.height(28.dp))
            Text("功能开发中，敬请期待", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            // The looked-up title, or its fallback, is put into this second message.
            Text("我们正在全力打磨「$title」，\n上线后会第一时间通知你。", color = planetTextSub, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, lineHeight = 21.sp)
            // weight(1f) takes all leftover column height, which pushes the button box to the
            // bottom on any screen size.
            Spacer(Modifier.weight(1f))
            Box(Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 60.dp)) {
                // This button leaves the screen the same way as the top bar's back action.
                PrimaryButton("返回星球", onClick = { onBack() })
            }
        }
    }
}
