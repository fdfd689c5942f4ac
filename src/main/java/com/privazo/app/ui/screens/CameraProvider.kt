package com.privazo.app.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程上等待 ProcessCameraProvider 就绪，不阻塞主线程。 */
internal suspend fun awaitCameraProvider(
    future: ListenableFuture<ProcessCameraProvider>,
): ProcessCameraProvider = withContext(Dispatchers.IO) { future.get() }
