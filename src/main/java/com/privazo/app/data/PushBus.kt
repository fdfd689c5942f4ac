package com.privazo.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Process-wide push event bus. Listeners are invoked on a snapshot of the
 * listener list; a failing listener does not stop the others.
 */
object PushBus {
    private val listeners = mutableListOf<(PushEvent) -> Unit>()

    /** Latest pat event. */
    var lastPat by mutableStateOf<String?>(null)

    /** Latest incoming friend request. */
    var lastFriendRequest by mutableStateOf<String?>(null)

    fun addListener(l: (PushEvent) -> Unit) { synchronized(listeners) { listeners.add(l) } }
    fun removeListener(l: (PushEvent) -> Unit) { synchronized(listeners) { listeners.remove(l) } }

    fun emit(e: PushEvent) {
        // Copying under the lock lets a listener add or remove listeners during emit without a
        // concurrent modification error.
        val snapshot = synchronized(listeners) { listeners.toList() }
        snapshot.forEach { runCatching { it(e) } }
    }

    // ---- wire parsing ----

    fun parse(text: String): PushEvent? = runCatching {
        val o = Api.json.parseToJsonElement(text).jsonObject
        // Without a primitive "cmd" the message is dropped; a missing or non-object "data" becomes
        // empty.
        val cmd = (o["cmd"] as? JsonPrimitive)?.content ?: return null
        val data = (o["data"] as? JsonObject) ?: JsonObject(emptyMap())
        PushEvent(cmd, data)
    }.getOrNull()

    /**
     * A missing or non-integer "code" reads as 0.
     */
    fun codeOf(e: PushEvent): Int = ((e.data["code"] as? JsonPrimitive)?.intOrNull ?: 0)
}
