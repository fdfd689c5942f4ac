/*
 * Uploads the image bytes, and only when a URL comes back dispatches a step sending a type 2
 * message with that URL.
 */
package com.privazo.app.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun sendImageJob(bytes: ByteArray, fileName: String, mime: String, convId: Long, d: Dispatch) {
    val url = ApiService.uploadMedia(bytes, fileName, mime) ?: return
    d {
        ConversationStore.send(convId, buildJsonObject { put("type",2); put("mediaUrl",url); put("content","[图片]") })
    }
}
