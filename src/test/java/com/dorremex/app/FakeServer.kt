package com.dorremex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The source server as the tests play it: [routes] by path (a paired device "t1" and three
 * channels by default), and any other path ending in a file of test resources hls/ served with
 * Range support.
 */
class FakeServer {
    private val web = MockWebServer()
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    val address: String

    init {
        // media3 keeps decoders found in an earlier test (FakeCodecs) in a static cache.
        MediaCodecUtil.clearDecoderInfoCache()
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serve(request)
        }
        web.start()
        address = web.url("/").toString().trimEnd('/')
        routes["/api/device/hello"] = { json("""{"status":"active","token":"t1"}""") }
        playlist(
            """#EXTINF:-1 tvg-id="one" tvg-chno="1" group-title="News",One""", "$address/a/index.m3u8",
            """#EXTINF:-1 tvg-id="two" tvg-chno="2" group-title="News",Two""", "$address/b/index.m3u8",
            """#EXTINF:-1 tvg-id="three" tvg-chno="3" group-title="Movies",Three""", "$address/x/index.m3u8",
        )
    }

    /** Serves these M3U lines as the playlist of token t1, with an ETag. */
    fun playlist(vararg lines: String) {
        val text = "#EXTM3U\n" + lines.joinToString("\n")
        val etag = "\"${text.hashCode()}\""
        routes["/playlist.m3u"] = { request ->
            when {
                request.requestUrl!!.queryParameter("token") != "t1" -> MockResponse().setResponseCode(401)
                request.getHeader("If-None-Match") == etag -> MockResponse().setResponseCode(304)
                else -> MockResponse().setHeader("ETag", etag).setBody(text)
            }
        }
    }

    fun hits(path: String) = synchronized(requests) { requests.filter { it.path!!.startsWith(path) } }

    private fun serve(request: RecordedRequest): MockResponse {
        requests += request
        val path = request.requestUrl!!.encodedPath
        routes[path]?.let { return it(request) }
        val bytes = javaClass.getResourceAsStream("/hls/" + path.substringAfterLast('/'))?.readBytes()
            ?: return MockResponse().setResponseCode(404)
        val range = request.getHeader("Range")?.removePrefix("bytes=")?.split('-')
            ?: return MockResponse().setBody(Buffer().write(bytes))
        val from = range[0].toInt()
        val to = minOf(range[1].toIntOrNull() ?: Int.MAX_VALUE, bytes.size - 1)
        return MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $from-$to/${bytes.size}")
            .setBody(Buffer().write(bytes, from, to - from + 1))
    }

    fun shutdown() = web.shutdown()

    companion object {
        fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
    }
}

/** Starts the app as opening [address] with it does. */
fun launch(address: String? = null): ActivityController<MainActivity> = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(Intent.ACTION_VIEW, address?.let(Uri::parse)),
).setup()

/** Runs the main looper at about real time until [done], for at most [timeoutMs]. */
fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

fun assertUntil(message: String = "condition", timeoutMs: Long = 20_000, done: () -> Boolean) =
    assertTrue(message, runUntil(timeoutMs, done))

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.press(keyCode: Int) {
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
}

/** Waits until the splash is gone and [key] plays. */
fun MainActivity.awaitPlaying(key: String) = assertUntil("playing $key") {
    !shown(R.id.splash) && Prefs(this).lastChannelKey == key
}
