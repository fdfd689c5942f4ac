package com.privazo.app

import android.app.Application
import com.privazo.app.data.AppState
import com.privazo.app.data.PlanetStore
import com.privazo.app.data.Reporter

/** 应用入口：记下全局 Context，安装崩溃/埋点上报，初始化应用状态。 */
class PrivaZoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppCtx.ctx = this
        Reporter.install(this)
        AppState.init(this)
        // The planet store is first loaded from a background thread after login; its Compose state is
        // created here on the main thread, since a composition can't read state created after it began.
        PlanetStore.reset()
    }
}
