package com.privazo.app.data

/** One media item inside a post. */
data class PostMedia(
    val type: String,
    val url: String,
)
