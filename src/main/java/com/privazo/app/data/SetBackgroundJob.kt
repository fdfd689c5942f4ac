package com.privazo.app.data

internal suspend fun setBackgroundJob(convId: Long, path: String, d: Dispatch) {
    // The settings call finishes before the empty step is dispatched.
    ApiService.settings(convId, background = path)
    // Empty step handed to the dispatcher once the setting is saved
    d {
    }
}
