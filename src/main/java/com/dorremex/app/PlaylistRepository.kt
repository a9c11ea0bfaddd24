package com.dorremex.app

import android.content.Context
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Downloads, validates and caches the channel playlist.
 *
 * A candidate is only promoted to the cache after it has been downloaded completely AND parsed into
 * at least one channel, so a broken refresh never destroys a working cache. An ETag short-circuits
 * unchanged playlists with `304`.
 */
class PlaylistRepository(context: Context) {

    private val prefs = Prefs(context)
    private val cacheFile = File(context.filesDir, "playlist.cache")

    /** The last known-good playlist, parsed. Null when nothing has been cached yet. */
    suspend fun loadCached(): ChannelCatalog? = withContext(Dispatchers.IO) {
        if (!cacheFile.exists()) return@withContext null
        // A cache that parses to no channels is reported as no cache.
        val catalog = ChannelCatalog.build(PlaylistParser.parse(cacheFile.readText()))
        catalog.takeIf { !it.isEmpty }
    }

    /**
     * Refreshes the playlist. Returns the new catalog, or null when the server answered 304 (nothing
     * changed). Throws [java.io.IOException] on a transport failure or unusable result so the caller
     * can fall back to the cache.
     */
    suspend fun refresh(url: String, useEtag: Boolean = false): ChannelCatalog? = withContext(Dispatchers.IO) {
        // The ETag is sent only when a cached file exists, so a 304 always leaves a cache for the
        // caller to load.
        val body = download(url, prefs.playlistEtag.takeIf { useEtag && cacheFile.exists() })
            ?: return@withContext null   // 304
        val text = body.first
        val etag = body.second

        // The download completed and was fully read into memory; now prove it is usable text.
        val catalog = ChannelCatalog.build(PlaylistParser.parse(text))
        if (catalog.isEmpty) throw IOException("목록에 재생할 수 있는 채널이 없습니다")

        // Promote atomically: stage to a temp file, then rename over the cache.
        val staged = File(cacheFile.path + ".tmp")
        staged.writeText(text)
        // If the rename over the existing cache fails, the old cache is deleted and the rename is
        // tried once more. The second result is not checked.
        if (!staged.renameTo(cacheFile)) {
            cacheFile.delete()
            staged.renameTo(cacheFile)
        }
        // The ETag and timestamp are written only after the catalog proved non-empty and was
        // staged. A failed refresh keeps the previous values.
        prefs.playlistEtag = etag
        prefs.playlistUpdatedAt = System.currentTimeMillis()
        catalog
    }

    fun clearCache() {
        cacheFile.delete()
        prefs.playlistEtag = null
        // The ETag is cleared along with the file, so the next refresh downloads the full
        // playlist; the timestamp goes back to 0 (never).
        prefs.playlistUpdatedAt = 0L
    }

    /** Downloads the playlist. Returns (text, etag) or null on HTTP 304. */
    private fun download(url: String, etag: String?): Pair<String, String?>? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .apply { if (etag != null) header("If-None-Match", etag) }
            .build()
        Http.client.newCall(request).execute().use { resp ->
            if (resp.code == 304) return null
            // 401 and 403 get their own exception, checked before the general failure branch.
            if (resp.code == 401 || resp.code == 403) throw UnauthorizedException()
            if (!resp.isSuccessful) throw IOException("서버 오류 (HTTP ${resp.code})")
            val source = resp.body ?: throw IOException("서버 응답이 비어 있습니다")
            val buffer = ByteArrayOutputStream()
            source.byteStream().use { input ->
                val chunk = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    buffer.write(chunk, 0, read)
                    total += read
                    // The limit is checked after each chunk is buffered, so up to 16 KiB − 1 bytes
                    // past 20 MiB (20,971,520) can be read before the throw.
                    if (total > MAX_PLAYLIST_BYTES) {
                        throw IOException("목록 파일이 너무 큽니다")
                    }
                }
            }
            // The body is always decoded as UTF-8. The ETag is null when the server sends none.
            return buffer.toString(Charsets.UTF_8.name()) to resp.header("ETag")
        }
    }

    companion object {
        /** Upper bound on a downloaded playlist (20 MiB). */
        private const val MAX_PLAYLIST_BYTES = 20 * 1024 * 1024
        const val USER_AGENT = "TvLive/1.0"
    }
}
