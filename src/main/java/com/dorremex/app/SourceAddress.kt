/*
 * Classifies source addresses and builds server URLs with plain string checks; the playlist URL
 * reuses the endpoint builder.
 */
package com.dorremex.app

import java.net.URLEncoder
import java.util.Locale

/** Pure address decisions for imported sources, kept away from Android types. */
object SourceAddress {
    private val playlistExtensions = listOf(".m3u", ".m3u8", ".txt")

    fun isHttp(address: String): Boolean =
        address.startsWith("http://", ignoreCase = true) ||
            address.startsWith("https://", ignoreCase = true)

    fun isDirectPlaylist(address: String): Boolean {
        val path = address.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        return playlistExtensions.any(path::endsWith)
    }

    fun serverPlaylist(server: String, token: String): String =
        serverEndpoint(server, "/playlist.m3u?token=") +
            URLEncoder.encode(token, "UTF-8")

    fun serverEndpoint(server: String, path: String): String =
        server.trim().trimEnd('/') + path
}
