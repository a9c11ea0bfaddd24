package com.dorremex.app

import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves entry playlists that list exactly one variant to that variant's URL
 * in the background and caches the result for a short time.
 */
class EntryPrefetcher(
    private val scope: CoroutineScope,
    private val userAgent: String,
) {
    private class Prefetched(
        val variantUrl: String,
        val fetchedAt: Long,
    )

    @Volatile
    private var lastError: String? = null

    /**
     * Returns the last recorded fetch error and clears it, so each error is reported once; null
     * when none occurred since the previous call.
     */
    fun takeLastError(): String? {
        val error = lastError
        lastError = null
        return error
    }

    private val cache = ConcurrentHashMap<String, Prefetched>()
    private var job: Job? = null
    private var keeping: List<String> = emptyList()

    /**
     * Keep these entries warm in the background, refetching every [REFRESH_MS].
     * Passing the same list again while the refresh job is running does nothing.
     */
    fun keep(entryUrls: List<String>) {
        // Lists compare by content, so an equal list in a new instance also counts as unchanged
        // while the job runs.
        if (entryUrls == keeping && job?.isActive == true) return
        keeping = entryUrls
        job?.cancel()

        val keep = entryUrls.toSet()
        // Drops cached variants for entries no longer kept; variants for retained entries stay
        // usable until they age out.
        cache.keys.retainAll(keep)
        // An empty list only cancels refreshing and empties the cache.
        if (entryUrls.isEmpty()) return

        job = scope.launch {
            while (isActive) {
                for (url in entryUrls) fetch(url)
                delay(REFRESH_MS)
            }
        }
    }

    fun prefetchOnce(entryUrl: String) {
        val ready = cache[entryUrl]
        // A cached variant younger than one refresh interval needs no new fetch.
        if (ready != null && SystemClock.elapsedRealtime() - ready.fetchedAt < REFRESH_MS) return
        scope.launch { fetch(entryUrl) }
    }

    fun stop() {
        job?.cancel()
        job = null
        keeping = emptyList()
        cache.clear()
    }

    /** Drops all cached variants and stops background refreshing. */
    fun invalidate() {
        stop()
    }

    /**
     * Consume a cached variant for [entryUrl] if it is still warm.
     */
    fun take(entryUrl: String): String? {
        // The entry is removed even when stale, so each fetched variant is handed out at most
        // once.
        val fresh = cache.remove(entryUrl) ?: return null
        // MAX_AGE_MS exceeds REFRESH_MS by 15 s: a variant fetched at 0 s is still served at 160
        // s, giving the 150 s refetch time to land.
        return if (SystemClock.elapsedRealtime() - fresh.fetchedAt < MAX_AGE_MS) fresh.variantUrl else null
    }

    private suspend fun fetch(entryUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(entryUrl)
                .header("User-Agent", userAgent)
                .build()
            Http.playbackClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    lastError = "HTTP ${response.code}"
                    return@use
                }
                val body = response.body?.string() ?: return@use
                // Playlists with zero or several variants leave nothing cached.
                val variants = Regex("#EXT-X-STREAM-INF").findAll(body).count()
                if (variants != 1) {
                    return@use
                }
                // With exactly one variant, the first non-blank line that is not a tag is its URI.
                val rel = body.lineSequence()
                    .map { it.trim() }
                    .firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                    ?: return@use
                // Resolved against the final request URL, so relative URIs follow any redirect.
                val variant = response.request.url.resolve(rel)?.toString()
                    ?: return@use
                if (variant.toHttpUrlOrNull() != null) {
                    cache[entryUrl] = Prefetched(variant, SystemClock.elapsedRealtime())
                }
            }
        }.onFailure { error ->
            if (error !is CancellationException) {
                // Cancellation from keep() or stop() ending the job is not recorded as an error.
                lastError = error.javaClass.simpleName
            }
        }
    }

    private companion object {
        /** Oldest age at which a cached variant is still handed out. */
        const val MAX_AGE_MS = 165_000L

        /** Interval between refetches of kept entries. */
        const val REFRESH_MS = 150_000L
    }
}
