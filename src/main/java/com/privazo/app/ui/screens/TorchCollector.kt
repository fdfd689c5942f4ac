package com.privazo.app.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/** 持有闪光灯控制权，让 Flow 收集端能把开关同步到 CameraX。 */
internal var torchRef: androidx.camera.core.CameraControl? = null

/** 把 Compose 端的闪光灯开关事件桥接到 CameraX 的 CameraControl.enableTorch。 */
internal object TorchCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Torch events that arrive before the camera is bound are dropped, not queued, and the
        // future that enableTorch returns is ignored.
        torchRef?.enableTorch(value)
    }
}
