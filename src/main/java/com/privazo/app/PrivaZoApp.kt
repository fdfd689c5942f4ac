package com.privazo.app

import android.app.Application
import com.privazo.app.data.AppState
import com.privazo.app.data.Reporter

/** 应用入口：记下全局 Context，安装崩溃/埋点上报，初始化应用状态。 */
class PrivaZoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppCtx.ctx = this
        Reporter.install(this)
        AppState.init(this)
    }
}
