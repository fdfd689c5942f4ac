package com.privazo.app.data

// Empty completion step of the mute setting
internal suspend fun setMutedDone() {
}
