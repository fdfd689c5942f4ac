/*
 * Tears down camera work when the owning Compose effect is disposed: it sets the shared found
 * flag, clears the analyzer, then unbinds the provider if it has loaded.
 */
package com.privazo.app.ui.screens

import androidx.camera.core.ImageAnalysis
import androidx.compose.runtime.DisposableEffectResult

import com.google.common.util.concurrent.ListenableFuture
import androidx.camera.lifecycle.ProcessCameraProvider

import java.util.concurrent.atomic.AtomicBoolean

/** 离屏时清分析器+解绑相机。 */
internal class ScanDisposeEffect(
    private val found: AtomicBoolean,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val analysis: ImageAnalysis,
) : DisposableEffectResult {
    override fun dispose() {
        found.set(true)
        runCatching { analysis.clearAnalyzer() }
        // Checking isDone keeps get() from blocking disposal on a provider that is still loading.
        if (cameraProviderFuture.isDone) {
            runCatching { cameraProviderFuture.get().unbindAll() }
        }
    }
}
