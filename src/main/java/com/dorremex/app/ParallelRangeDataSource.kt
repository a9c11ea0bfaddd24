package com.dorremex.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Segment transfers:
 *
 *  1. A PROBE request reads the first 64 KiB. When the response reveals the
 *     total size, the remainder is split in halves: the first half streams on
 *     its own Range request, the second is fetched in parallel, and the parts
 *     are read back in order.
 *  2. If the probe cannot establish a trustworthy total, a 200 response is
 *     used as-is, and a 206 one gives way to the fallback source.
 *
 * Whole-segment GETs may also be served by [UdpAccel]. Only whole-segment GETs
 * are handled here; every other request is delegated to the fallback source.
 */
@OptIn(UnstableApi::class)
class ParallelRangeDataSource private constructor(
    private val client: OkHttpClient,
    private val partClient: OkHttpClient,
    private val requestHeaders: Map<String, String>,
    private val fallback: DataSource,
    private val parallelEnabled: Boolean,
) : DataSource {

    class Factory(
        private val upstream: OkHttpDataSource.Factory,
        client: OkHttpClient,
        private val requestHeaders: Map<String, String>,
        private val parallelEnabled: Boolean,
        private val transferListener: TransferListener? = null,
    ) : DataSource.Factory {
        // Read timeout for the probe and streamed segment requests.
        private val segmentClient = client.newBuilder()
            .readTimeout(STREAM_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
        // Parallel parts fail fast (3 s) and are retried once.
        private val partClient = client.newBuilder()
            .connectTimeout(PART_STALL_SECONDS, TimeUnit.SECONDS)
            .readTimeout(PART_STALL_SECONDS, TimeUnit.SECONDS)
            .build()

        override fun createDataSource(): DataSource {
            val fallback = upstream.createDataSource()
            return ParallelRangeDataSource(
                segmentClient, partClient, requestHeaders, fallback, parallelEnabled,
            ).also { source -> transferListener?.let { source.addTransferListener(it) } }
        }
    }

    // Every call issued by this source; all are cancelled together in close().
    private val calls = arrayListOf<Call>()

    // Pieces of the current segment, read one after another in order.
    private sealed interface Part {
        class Streamed(val stream: InputStream) : Part
        class Fetched(val bytes: Future<ByteArray>) : Part
    }

    private var parts: List<Part> = emptyList()
    private var partIndex = 0
    /**
     * Written by close() and read on executor threads.
     */
    @Volatile private var generation = 0
    private var current: InputStream? = null
    private var bytesRemaining = -1L
    private var useFallback = false
    // Headers and URI of the probe response.
    private var headers: Map<String, List<String>> = emptyMap()
    private var uri: Uri? = null
    private val listeners = arrayListOf<TransferListener>()
    private var dataSpec: DataSpec? = null
    private var transferStarted = false
    // Open response whose body is still being streamed; released in close().
    private var firstResponse: Response? = null
    /** True when the most recent [open] was served by [UdpAccel]. */
    var lastOpenUsedUdp: Boolean = false
        private set
    /** True when the most recent [open] used the parallel HTTP range split. */
    var lastOpenUsedParallel: Boolean = false
        private set

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
        // Also registered on the fallback, because the fallback reports the transfers it serves
        // itself.
        fallback.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        lastOpenUsedUdp = false
        lastOpenUsedParallel = false
        // UDP fast path: UdpAccel serves the segment and continues any
        // remainder over HTTP from the offset it passes (see restOverHttp).
        if (isWholeSegmentRequest(dataSpec) && UdpAccel.usable(dataSpec.uri)) {
            val url = dataSpec.uri.toString()
            val accelStream = UdpAccel.open(dataSpec.uri) { from -> restOverHttp(url, from) }
            if (accelStream != null) {
                useFallback = false
                listeners.forEach { it.onTransferInitializing(this, dataSpec, true) }
                uri = dataSpec.uri
                headers = emptyMap()
                parts = listOf<Part>(Part.Streamed(accelStream))
                partIndex = 0
                bytesRemaining = accelStream.size
                lastOpenUsedUdp = true
                transferStarted = true
                listeners.forEach { it.onTransferStart(this, dataSpec, true) }
                return bytesRemaining
            }
        }
        // The UDP path above is tried even when parallel splitting is disabled.
        if (!parallelEnabled || !isWholeSegmentRequest(dataSpec)) {
            useFallback = true
            return fallback.open(dataSpec)
        }
        useFallback = false
        listeners.forEach { it.onTransferInitializing(this, dataSpec, true) }
        val response = try {
            execute(dataSpec.uri.toString(), 0, PROBE_BYTES - 1)
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN,
            )
        }
        if (response.code != 200 && response.code != 206) {
            val errorBytes = try { response.body?.bytes() } catch (_: IOException) { null }
            response.close()
            throw HttpDataSource.InvalidResponseCodeException(
                response.code,
                response.message,
                null,
                response.headers.toMultimap(),
                dataSpec,
                errorBytes ?: ByteArray(0),
            )
        }
        firstResponse = response
        // Taken from the response's final request, so it reflects any redirects.
        uri = Uri.parse(response.request.url.toString())
        headers = response.headers.toMultimap()
        val body = checkNotNull(response.body)
        // Only a 206 carries a Content-Range total. A 200 means the range was ignored and the
        // whole body follows.
        val total = if (response.code == 206) {
            parseContentRangeTotal(response.header("Content-Range"))
        } else {
            null
        }
        if (total == null && response.code == 206) {
            // A 206 without a total holds the probe range alone, so the fallback reads the
            // whole segment.
            response.close()
            firstResponse = null
            useFallback = true
            return fallback.open(dataSpec)
        }
        if (total == null) {
            // The server did not establish a trustworthy byte-range total. Stream
            // the response normally; never invent a content length from a probe.
            parts = listOf<Part>(Part.Streamed(body.byteStream()))
            val contentLength = body.contentLength()
            // OkHttp reports -1 for an unknown body length, which maps to LENGTH_UNSET.
            bytesRemaining = if (contentLength >= 0) contentLength else C.LENGTH_UNSET.toLong()
        } else {
            val probe = try {
                body.bytes()
            } catch (e: IOException) {
                throw HttpDataSource.HttpDataSourceException.createForIOException(
                    e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN,
                )
            } finally {
                // The probe body is fully buffered, so its response is released here whether or
                // not reading succeeded.
                response.close()
                firstResponse = null
            }
            // Splitting starts at the byte count actually received, which can be less than
            // PROBE_BYTES. For total 1000000 and a 65536-byte probe, the halves are 65536 until
            // 532768 and 532768 until 1000000.
            val (firstHalf, secondHalf) = splitHalves(probe.size.toLong(), total)
            val url = response.request.url.toString()
            // Captured before any part is submitted. close() bumps generation, so a worker
            // retrying for a closed segment stops instead of issuing a new request.
            val generationSnapshot = generation

            val fetchedPart = secondHalf?.let {
                // Submitted before the first-half request is opened, so the second half downloads
                // while the first streams.
                val task = executor.submit<ByteArray> { fetchRange(url, it, generationSnapshot) }
                Part.Fetched(task)
            }
            // The first half streams on its own request over the segment client.
            val streamedPart = firstHalf?.let {
                val stream = try {
                    execute(url, it.first, it.last)
                } catch (e: IOException) {
                    throw HttpDataSource.HttpDataSourceException.createForIOException(
                        e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN,
                    )
                }
                val contentRange = stream.header("Content-Range")
                if (stream.code != 206 || contentRange == null ||
                    !contentRange.startsWith("bytes ${it.first}-")
                ) {
                    stream.close()
                    throw HttpDataSource.HttpDataSourceException.createForIOException(
                        IOException("range ${it.first}-${it.last} not honored: HTTP ${stream.code}"),
                        dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN,
                    )
                }
                // Replaces the probe response, which is already closed, so close() releases the
                // first-half body that is still streaming.
                firstResponse = stream
                Part.Streamed(checkNotNull(stream.body).byteStream())
            }
            // Read order is probe, first half, second half. listOfNotNull drops halves that
            // splitHalves left null.
            parts = listOfNotNull(Part.Streamed(ByteArrayInputStream(probe)), streamedPart, fetchedPart)
            bytesRemaining = total
            // Set only when a second half exists. A remainder below MIN_SPLIT_BYTES streams as a
            // single range.
            lastOpenUsedParallel = fetchedPart != null
        }
        partIndex = 0
        transferStarted = true
        listeners.forEach { it.onTransferStart(this, dataSpec, true) }
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (useFallback) return fallback.read(buffer, offset, length)
        // A zero-length read returns 0 without touching any part.
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val dataSpec = checkNotNull(this.dataSpec)
        while (true) {
            val stream = try {
                currentStream() ?: return C.RESULT_END_OF_INPUT
            } catch (e: IOException) {
                // Report as a data-source read error.
                throw HttpDataSource.HttpDataSourceException.createForIOException(
                    e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_READ,
                )
            }
            // With a known length, never read past what is left; with an
            // unknown length (-1) read untrimmed.
            val toRead = if (bytesRemaining > 0) minOf(length.toLong(), bytesRemaining).toInt() else length
            val read = try {
                stream.read(buffer, offset, toRead)
            } catch (e: IOException) {
                throw HttpDataSource.HttpDataSourceException.createForIOException(
                    e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_READ,
                )
            }
            if (read != C.RESULT_END_OF_INPUT) {
                // Only a known length is counted down.
                if (bytesRemaining > 0) bytesRemaining -= read
                listeners.forEach { it.onBytesTransferred(this, dataSpec, true, read) }
                return read
            }
            // This part is fully drained: move to the next one.
            partIndex++
            current = null
        }
    }

    // The stream for the current part, or null when all parts are consumed.
    // A Fetched part blocks until its bytes arrive.
    private fun currentStream(): InputStream? {
        // The same stream is reused across reads until it reports end of input.
        current?.let { return it }
        val part = parts.getOrNull(partIndex) ?: return null
        val stream = when (part) {
            is Part.Streamed -> part.stream
            is Part.Fetched -> {
                val bytes = try {
                    part.bytes.get(PART_WAIT_SECONDS, TimeUnit.SECONDS)
                } catch (e: ExecutionException) {
                    // Unwraps the worker failure, so the IOException thrown in fetchRange reaches
                    // read() as its cause.
                    throw (e.cause as? IOException) ?: IOException(e.cause)
                } catch (e: TimeoutException) {
                    throw IOException("segment range timed out", e)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag before it is converted into an IOException.
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException()
                }
                ByteArrayInputStream(bytes)
            }
        }
        current = stream
        return stream
    }

    private fun fetchRange(url: String, range: LongRange, gen: Int): ByteArray {
        var lastError: IOException? = null
        // At most two attempts. When both fail, the last error is thrown.
        repeat(2) {
            // Checked before each attempt, so a close() that lands between the two tries prevents
            // the retry.
            if (gen != generation) throw IOException("segment closed")
            try {
                // use() closes each response, including on the failure paths.
                execute(url, range.first, range.last, partClient).use { response ->
                    val contentRange = response.header("Content-Range")
                    if (response.code != 206 || contentRange == null || !contentRange.startsWith("bytes ${range.first}-")) {
                        throw IOException("range ${range.first}-${range.last} not honored: HTTP ${response.code}")
                    }
                    val bytes = checkNotNull(response.body).bytes()
                    // A short part would stitch a segment with a hole in it.
                    if (bytes.size.toLong() != range.last - range.first + 1) {
                        throw IOException("range ${range.first}-${range.last} came back short: ${bytes.size}")
                    }
                    // Returns from fetchRange itself, because repeat is inline.
                    return bytes
                }
            } catch (e: IOException) {
                lastError = e
            }
        }
        throw lastError ?: IOException("range failed")
    }

    /**
     * UdpAccel continuation: streams the segment over HTTP from [from] onward.
     */
    private fun restOverHttp(url: String, from: Long): InputStream {
        val response = execute(url, from)
        if (response.code == 206) {
            val contentRange = response.header("Content-Range")
            // A start other than from, or a 200, would repeat bytes UdpAccel already delivered, so
            // it is rejected.
            if (contentRange != null && contentRange.startsWith("bytes $from-")) {
                return checkNotNull(response.body).byteStream()
            }
        }
        response.close()
        throw IOException("range $from- not honored: HTTP ${response.code}")
    }

    private fun execute(url: String, from: Long, to: Long? = null, httpClient: OkHttpClient = client): Response {
        val builder = Request.Builder()
            .url(url)
            .header("Range", "bytes=$from-${to?.toString().orEmpty()}")
        // header() replaces any earlier value with the same name. Entries here, and then the
        // DataSpec headers, override earlier ones, including Range.
        requestHeaders.forEach { (key, value) -> builder.header(key, value) }
        dataSpec?.httpRequestHeaders?.forEach { (key, value) -> builder.header(key, value) }
        val call = httpClient.newCall(builder.build())
        // Registered before execute() so a close() on another thread can cancel the call while it
        // blocks. It is synchronized because fetchRange runs this on executor threads.
        synchronized(calls) { calls.add(call) }
        return call.execute()
    }

    override fun getUri(): Uri? = if (useFallback) fallback.uri else uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        if (useFallback) fallback.responseHeaders else headers

    override fun close() {
        // The HTTP and UDP state is untouched when the fallback served the open.
        if (useFallback) {
            fallback.close()
            return
        }
        // Bumped before the calls are cancelled, so a worker that sees its cancelled call fail
        // also sees the new generation and gives up.
        generation++
        synchronized(calls) {
            calls.forEach { it.cancel() }
            calls.clear()
        }
        parts.forEach { part ->
            when (part) {
                // Interrupt a worker still fetching a part that will never be read.
                is Part.Fetched -> part.bytes.cancel(true)
                // Close UdpAccel streams.
                is Part.Streamed -> (part.stream as? UdpAccel.Stream)?.close()
            }
        }
        firstResponse?.close()
        firstResponse = null
        parts = emptyList()
        current = null
        uri = null
        // onTransferEnd is sent only after a matching onTransferStart, and at most once per open.
        if (transferStarted) {
            transferStarted = false
            dataSpec?.let { spec ->
                listeners.forEach { it.onTransferEnd(this, spec, true) }
            }
        }
    }

    companion object {
        /** First range request; its response tells the total size. */
        const val PROBE_BYTES = 64L * 1024
        /** Below this remainder the segment is not split. */
        const val MIN_SPLIT_BYTES = 256L * 1024
        /** Read timeout for the probe and streamed segment requests. */
        const val STREAM_TIMEOUT_SECONDS = 8L
        /** How long read() waits for a fetched part. */
        const val PART_WAIT_SECONDS = 30L
        /** Connect/read deadline for each parallel part request. */
        const val PART_STALL_SECONDS = 3L

        /** Shared by all sources. */
        private val executor: ExecutorService = Executors.newFixedThreadPool(6) { runnable ->
            Thread(runnable, "segment-range").apply { isDaemon = true }
        }

        fun isSegment(uri: Uri): Boolean {
            // Locale.US keeps lowercasing independent of the device locale.
            val path = uri.path.orEmpty().lowercase(Locale.US)
            return path.contains("/seg/") || path.endsWith(".ts") || path.endsWith(".m4s")
        }

        /** Whole-response GET of an HTTP(S) URL whose path looks like a
         *  segment — exactly the requests safe to split into ranges. */
        private fun isWholeSegmentRequest(spec: DataSpec): Boolean =
            spec.httpMethod == DataSpec.HTTP_METHOD_GET &&
                spec.position == 0L &&
                spec.length == C.LENGTH_UNSET.toLong() &&
                (spec.uri.scheme == "http" || spec.uri.scheme == "https") &&
                isSegment(spec.uri)

        /** "bytes 0-65535/1234567" -> 1234567. */
        fun parseContentRangeTotal(header: String?): Long? =
            header?.substringAfterLast('/', "")?.trim()?.toLongOrNull()?.takeIf { it > 0 }

        /** First and second halves of what the probe did not cover; the second
         *  is null when the remainder is too small to split. */
        fun splitHalves(start: Long, total: Long): Pair<LongRange?, LongRange?> {
            val remaining = total - start
            // Nothing remains after the probe, so the segment is the probe alone.
            if (remaining <= 0) return null to null
            // For total 200000 and start 65536, the remainder 134464 is under 262144 and goes out
            // as one range.
            if (remaining < MIN_SPLIT_BYTES) return start until total to null
            val middle = start + remaining / 2
            return (start until middle) to (middle until total)
        }
    }
}
