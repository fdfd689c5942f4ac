/*
 * Renders a string as a QR code image. QrUtil.bitmap builds a bitmap from the content, and
 * remember caches it. The bitmap is drawn inside a white rounded box with 6 dp padding.
 * FilterQuality.None turns off smoothing, so module edges stay hard when scaled.
 */
package com.privazo.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 生成并显示二维码。
 */
@Composable
fun QrImage(content: String, size: Dp = 196.dp) {
    // Rebuilt only when content or size changes, although size itself is never passed to
    // QrUtil.bitmap.
    val bmp = remember(content, size) { QrUtil.bitmap(content) }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
            .padding(6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // If QrUtil.bitmap returns null, only the blank white box shows. Otherwise the image is
        // clamped to the padded space, e.g. 196 dp minus 2×6 dp gives 184 dp.
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = "二维码",
                modifier = Modifier.size(size),
                filterQuality = FilterQuality.None
            )
        }
    }
}
