package com.privazo.app.data

/** 服务端下发的星球模块配置。 */
data class PlanetModule(
    val key: String,
    val name: String,
    val icon: String,
    val enabled: Boolean,
    val action: String,
)
