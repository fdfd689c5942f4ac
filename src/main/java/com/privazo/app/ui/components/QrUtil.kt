/*
 * Renders text as a square QR code image. ZXing encodes the content into a bit matrix at the
 * requested pixel size. Each set bit becomes an opaque black pixel and each clear bit an opaque
 * white one. The row-major pixel array is then copied into an ARGB_8888 Android bitmap and wrapped
 * for Compose.
 */
package com.privazo.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * 纯 Kotlin 二维码生成(零原生依赖):用 ZXing 编出位矩阵,画成 ImageBitmap。
 * 整体包 runCatching —— 失败时返回 null。
 */
object QrUtil {
    fun bitmap(content: String, sizePx: Int = 720): ImageBitmap? = runCatching {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val w = m.width; val h = m.height
        val px = IntArray(w * h)
        for (y in 0 until h) {
            val off = y * w
            // The row offset y * w lays px out row by row, which matches the stride of w passed to
            // setPixels.
            for (x in 0 until w) px[off + x] = if (m.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
            .apply { setPixels(px, 0, w, 0, 0, w, h) }
            .asImageBitmap()
    }.getOrNull()
}
