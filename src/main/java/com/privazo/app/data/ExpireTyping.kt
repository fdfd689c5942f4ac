package com.privazo.app.data

import kotlinx.coroutines.delay

internal suspend fun expireTyping(convId: Long) {
    delay(4000)
    // Clears only a flag still set after the 4000 ms wait.
    if (ConversationStore.typing[convId] == true) ConversationStore.typing[convId] = false
}
