/*
 * Lazily builds one shared OkHttp client with redirects enabled and a pool of up to 10 idle
 * connections kept five minutes, plus a playback variant.
 */
package com.dorremex.app

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object Http {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectionPool(ConnectionPool(10, 5, TimeUnit.MINUTES))
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Shorter timeouts for playback requests.
     */
    val playbackClient: OkHttpClient by lazy {
        // newBuilder reuses the base client's connection pool, so dropIdleConnections also clears
        // idle playback connections.
        client.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    fun dropIdleConnections() {
        client.connectionPool.evictAll()
    }
}
