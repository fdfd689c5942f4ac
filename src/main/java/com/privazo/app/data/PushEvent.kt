package com.privazo.app.data

import kotlinx.serialization.json.JsonObject

/** Push payload: {cmd, data}. */
data class PushEvent(val cmd: String, val data: JsonObject)
