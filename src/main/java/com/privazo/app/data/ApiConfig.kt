package com.privazo.app.data

import com.privazo.app.BuildConfig

/**
 * 服务端地址。默认取 BuildConfig；系统属性 privazo.baseUrl / privazo.wsUrl（测试与本地启动用）
 * 或直接赋值可指向别的服务器。
 */
object ApiConfig {
    var baseUrl: String = System.getProperty("privazo.baseUrl") ?: BuildConfig.API_BASE_URL
    var wsUrl: String = System.getProperty("privazo.wsUrl") ?: BuildConfig.WS_URL

    fun api(path: String): String = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}
