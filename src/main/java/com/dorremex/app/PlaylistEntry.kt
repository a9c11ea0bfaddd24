/*
 * Holds one parsed playlist channel: its name, optional metadata, stream URL and header hints.
 */
package com.dorremex.app

data class PlaylistEntry(
    val name: String,
    val group: String?,
    val tvgId: String?,
    val tvgChno: Int?,
    val logo: String?,
    val url: String,
    val userAgent: String? = null,
    val referrer: String? = null,
)
