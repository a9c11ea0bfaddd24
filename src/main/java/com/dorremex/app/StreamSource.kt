package com.dorremex.app

/** A stream URL with optional request headers. */
data class StreamSource(
    val url: String,
    val userAgent: String? = null,
    val referrer: String? = null,
)
