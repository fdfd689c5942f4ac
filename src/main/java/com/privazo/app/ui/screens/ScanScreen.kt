/*
 * Runs a Compose scan screen that reads barcodes from the live back camera or from a picked image
 * and passes the parsed type and id to onResult. The camera path binds a CameraX preview and a
 * frame analyzer, copies each frame's luminance plane, rotates it upright and hands it to ZXing,
 * with the first hit reported once via consumedRef. The album path decodes the chosen image off
 * the main thread into ARGB pixels for ZXing. previewViewRef is shared between the AndroidView
 * that creates the preview widget and the binding effect that gives it a surface.
 */
package com.privazo.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.privazo.app.data.Reporter
import com.privazo.app.ui.components.QrContent
import com.privazo.app.ui.theme.brandBlue
import com.privazo.app.ui.theme.textHint
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 进程内共享：预览控件由 AndroidView 创建后登记，相机绑定时取用
private var previewViewRef: PreviewView? = null

/**
 * 扫码页：CameraX 相机实时预览 + ZXing 条码识别，支持手电筒、从相册识别图片二维码。
 *
 * 识别出内容后按 QrContent.parse 分流，回调 onResult(type, id)。
 */
@Composable
fun ScanScreen(
    onBack: () -> Unit,
    onResult: (type: String, id: String) -> Unit
) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The initial value comes from the current grant, so a user who already allowed the camera
    // skips the permission panel; the launcher callback below updates it later.
    var hasPermission by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val torch = remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf<String?>(null) }

    // The analyzer and album callbacks are created once, so they read onResult through this holder
    // to reach the newest lambda after recomposition.
    val onResultLatest = rememberUpdatedState(onResult)

    // 权限申请
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted; if (!granted) hint = "未授予相机权限，可从相册选择二维码图片" }

    // 相册选图识别：解码在后台线程，结果回到主线程
    val scope = rememberCoroutineScope()
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Decoding runs on Default, while hint and onResult are touched only after returning to
        // Main.
        scope.launch(Dispatchers.Main) {
            // Any failure, including IOException from the resolver, becomes null and ends up as
            // the "no code found" hint.
            val text = withContext(Dispatchers.Default) { runCatching { decodeUri(ctx, uri) }.getOrNull() }
            val parsed = if (!text.isNullOrBlank()) QrContent.parse(text) else null
            if (parsed == null) hint = "没有识别到二维码"
            else {
                Reporter.event("scan_result", mapOf("from" to "album", "type" to parsed.first))
                onResultLatest.value(parsed.first, parsed.second)
            }
        }
    }

    // Without a camera implementation (as under the host) getInstance throws at once; that becomes a failed
    // future, so binding below reports "相机启动失败" and dispose still finds a finished future.
    val providerFuture = remember {
        runCatching { ProcessCameraProvider.getInstance(ctx) }
            .getOrElse { e -> CallbackToFutureAdapter.getFuture { it.setException(e); "camera" } }
    }
    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so slow decodes
    // never queue stale frames.
    val analysis = remember { ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build() }
    // 分析线程随本页创建，离开本页时关闭
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // The single analysis thread is shut down when the screen leaves the composition.
    DisposableEffect(analysisExecutor) { onDispose { analysisExecutor.shutdown() } }
    // 一次性：识别到第一个结果后不再回调
    val consumedRef = remember { AtomicBoolean(false) }

    // 有权限后设置分析器并绑定相机到 lifecycle，随后把手电筒状态同步到 CameraControl。
    LaunchedEffect(hasPermission, lifecycleOwner) {
        if (!hasPermission) return@LaunchedEffect
        // Frames arrive on analysisExecutor, not the main thread.
        analysis.setAnalyzer(analysisExecutor) { proxy ->
            // 已识别到结果则直接丢弃帧
            if (consumedRef.get()) { proxy.close(); return@setAnalyzer }
            val text = runCatching { decodeProxy(proxy) }.getOrNull()
            // The proxy is closed right after decoding, because CameraX delivers no further frame
            // until the current one is released.
            proxy.close()
            // compareAndSet lets exactly one decoded frame flip the flag, so onResult fires at
            // most once from the camera.
            if (!text.isNullOrBlank() && consumedRef.compareAndSet(false, true)) {
                val parsed = QrContent.parse(text)
                // Posting to the main looper moves reporting and the onResult callback off the
                // analysis thread.
                Handler(ctx.mainLooper).post {
                    Reporter.event("scan_result", mapOf("from" to "camera", "type" to parsed.first))
                    onResultLatest.value(parsed.first, parsed.second)
                }
            }
        }
        try {
            // A failed provider future throws here and lands in the catch, which shows the
            // camera-start hint.
            val provider = awaitCameraProvider(providerFuture)
            delay(200)
            val preview = Preview.Builder().build()
            // The preview gets a surface only if the AndroidView factory has already registered
            // previewViewRef.
            previewViewRef?.let { preview.setSurfaceProvider(it.surfaceProvider) }
            // Unbinding first clears use cases from an earlier run, since this effect reruns
            // whenever hasPermission or lifecycleOwner changes.
            provider.unbindAll()
            val cam = provider.bindToLifecycle(
                lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            // Keeps the bound camera's control in torchRef and applies the current torch state, so
            // a value chosen before binding takes effect.
            torchRef = cam.cameraControl
            torchRef?.enableTorch(torch.value)
        } catch (e: Throwable) { hint = "相机启动失败：${e.message}" }
        // 切换 torch 时推到 CameraControl
        snapshotFlow { torch.value }.collect(TorchCollector)
    }
    // Keyed on Unit, this disposal is registered once for the screen's whole stay in the
    // composition.
    DisposableEffect(Unit) { ScanDisposeEffect(consumedRef, providerFuture, analysis) }

    Column(Modifier.fillMaxSize().background(Color(0xFF0A0A0A)).windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The 40dp round back button is mirrored by the 40dp spacer on the right so the title
            // stays centred.
            Box(Modifier.size(40.dp).clip(CircleShape).background(Color(0x33000000)).clickable { onBack() },
                contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp), tint = Color.White)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text("扫一扫", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(40.dp))   // 对称占位，使标题居中
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // With the grant, the preview fills the area under a 240dp centred viewfinder;
            // otherwise a prompt panel replaces it.
            if (hasPermission) {
                // Camera preview
                AndroidView(
                    factory = { ctx2 -> PreviewView(ctx2).also { it.scaleType = PreviewView.ScaleType.FILL_CENTER; previewViewRef = it } },
                    modifier = Modifier.fillMaxSize(),
                    update = { })
                // 取景框
                Box(Modifier.size(240.dp).align(Alignment.Center)
                    .clip(RoundedCornerShape(18.dp)).background(Color(0x14000000)))
                // A second box of the same size and shape draws only the brand border on top of
                // the tinted fill.
                Box(Modifier.size(240.dp).align(Alignment.Center)
                    .border(2.dp, brandBlue, RoundedCornerShape(18.dp)))
            } else {
                Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center) {
                    Text("📷", fontSize = 44.sp); Spacer(Modifier.height(12.dp))
                    Text("开通相机权限后可直接扫码，也可以从相册选择二维码图片",
                        color = textHint, fontSize = 13.sp)
                    Spacer(Modifier.height(18.dp))
                    // The grant result returns through permLauncher's callback, which sets
                    // hasPermission and so restarts the binding effect.
                    ScanBtn("开启相机", primary = true) { permLauncher.launch(Manifest.permission.CAMERA) }
                }
            }
            // The hint floats at the bottom of the camera area and stays until it is replaced.
            hint?.let { Text(it, color = Color.White, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp).clip(RoundedCornerShape(14.dp))
                    .background(Color(0x99000000)).padding(horizontal = 14.dp, vertical = 8.dp)) }
        }

        // 底部操作栏：手电筒 + 相册
        Row(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(vertical = 22.dp),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Toggling torch.value is picked up by the snapshotFlow in the binding effect; without
            // permission only a hint is shown.
            ScanBtn(if (torch.value) "关闭手电" else "手电筒") {
                if (hasPermission) torch.value = !torch.value else hint = "请先开启相机权限" }
            ScanBtn("相册") { albumLauncher.launch("image/*") }
        }
        // 末尾提示：扫"星球码"加朋友 / 扫"群二维码"入群。
        Text("扫描「星球码」加好友，扫描「群二维码」入群",
            color = textHint, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp))
    }
}

@Composable
private fun ScanBtn(text: String, primary: Boolean = false, onClick: () -> Unit) {
    // primary selects the solid brand colour; other buttons use a translucent white fill.
    Box(Modifier.clip(RoundedCornerShape(20.dp))
        .background(if (primary) brandBlue else Color(0x22FFFFFF))
        .clickable { onClick() }
        .padding(horizontal = 22.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart) {
        Text(text, color = Color.White, fontSize = 14.sp)
    }
}

/** 取 ImageProxy 的 Y 平面，按旋转角转正后交给 ZXing 识别；整帧识别失败时再试中心区域。 */
private fun decodeProxy(proxy: ImageProxy): String? {
    // Plane 0 is the luminance plane; ZXing needs only brightness, so chroma planes are ignored.
    // Rows are rowStride bytes apart in the buffer; only the first width bytes of each are pixels.
    val plane = proxy.planes[0]; val buf = plane.buffer
    // Row copy example: width 640 and rowStride 704 means row y starts at y*704 in the buffer and
    // lands at y*640 in data, dropping 64 padding bytes per row.
    val data = ByteArray(proxy.width * proxy.height)
    for (y in 0 until proxy.height) { buf.position(y * plane.rowStride); buf.get(data, y * proxy.width, proxy.width) }
    // rotationDegrees tells how far the frame must turn to appear upright, so the code is decoded
    // in its normal orientation.
    val rotated = rotateYuv(data, proxy.width, proxy.height, proxy.imageInfo.rotationDegrees)
    // Only QR, Code 128 and EAN-13 are tried, with TRY_HARDER spending more time per frame for
    // better hits.
    val reader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13),
            DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8"))
    }
    return runCatching {
        // The first attempt uses the whole rotated frame with no horizontal flip.
        val src = PlanarYUVLuminanceSource(rotated.data, rotated.w, rotated.h, 0, 0, rotated.w, rotated.h, false)
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(src))).text
    }.getOrNull()
        ?: runCatching {
            // Fallback crop example: a 480x640 upright frame gives a 240x320 window starting at
            // left 120 and top 160, the centred half in each direction.
            val cw = rotated.w / 2
            val ch = rotated.h / 2
            val src = PlanarYUVLuminanceSource(rotated.data, rotated.w, rotated.h,
                (rotated.w - cw) / 2, (rotated.h - ch) / 2, cw, ch, false)
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(src))).text
        }.getOrNull()
}

/**
 * 把亮度帧按设备 orientation 旋转成"正过来"的灰度帧，供 ZXing 解码。
 */
private fun rotateYuv(data: ByteArray, w: Int, h: Int, degrees: Int): Rotated {
    // Degrees other than 90, 180 and 270, including 0, return the input array unchanged.
    return when (degrees) {
        90 -> {
            // 顺时针 90°：原(row=y, col=x) → 新(row=x, col=h-1-y)
            val out = ByteArray(w * h)
            // Example with w=4, h=2: pixel (y=0, x=3) goes to index 3*2+1=7, which is row 3,
            // column 1 in the new 2-wide frame.
            for (y in 0 until h) for (x in 0 until w) out[x * h + (h - 1 - y)] = data[y * w + x]
            Rotated(out, h, w)                  // 新宽=原 h，新高=原 w
        }
        180 -> {
            // Turning by 180° equals reversing the byte order, so the sizes stay w by h.
            val out = ByteArray(w * h); val n = w * h
            for (i in 0 until n) out[n - 1 - i] = data[i]
            Rotated(out, w, h)
        }
        270 -> {
            // 顺时针 270°：原(row=y, col=x) → 新(row=w-1-x, col=y)。 idx_new = (w-1-x)*h + y
            val out = ByteArray(w * h)
            // Example with w=4, h=2: pixel (y=0, x=0) goes to index 3*2+0=6, which is row 3,
            // column 0 in the new 2-wide frame.
            for (y in 0 until h) for (x in 0 until w) out[(w - 1 - x) * h + y] = data[y * w + x]
            Rotated(out, h, w)
        }
        else -> Rotated(data, w, h)
    }
}
/**
 * Holds a luminance buffer with the width and height that match it after rotation.
 */
private class Rotated(val data: ByteArray, val w: Int, val h: Int)

/** 从相册 Uri 读图做识别：先读尺寸，过大时降采样后再解码像素交给 ZXing。 */
@Throws(IOException::class)
private fun decodeUri(ctx: Context, uri: Uri): String? {
    /**
     * A bounds-only decode fills outWidth and outHeight without allocating pixels; any failure
     * yields 0 by 0.
     */
    val (sw, sh) = runCatching {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // 先偷读尺寸——不要解码像素。
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        o.outWidth to o.outHeight
    }.getOrDefault(0 to 0)
    /**
     * Zero or negative bounds mean the stream could not be read as an image, so there is nothing
     * to decode.
     */
    if (sw <= 0 || sh <= 0) return null
    // 宽高都超过 2000 时按 2 的幂降采样，避免内存压力。
    var sample = 1
    /**
     * Example: 5000x4500 gives sample 2 (2500x2250, both still over 2000), then 4 (1250x1125) and
     * stops; 5000x1500 keeps sample 1 because the height is not over 2000.
     */
    while (sw / sample > 2000 && sh / sample > 2000) sample *= 2
    /**
     * A fresh stream is opened because the bounds pass already read and closed the first one.
     */
    val bmp = ctx.contentResolver.openInputStream(uri)?.use {
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeStream(it, null, opts)
    } ?: return null
    /**
     * getPixels fills packed ARGB ints row by row, the layout RGBLuminanceSource expects.
     */
    val pixels = IntArray(bmp.width * bmp.height); bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    /**
     * No hints are set here, so the reader tries its default formats, and a miss returns null.
     */
    return runCatching {
        val src = RGBLuminanceSource(bmp.width, bmp.height, pixels)
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(src))).text
    }.getOrNull()
}
