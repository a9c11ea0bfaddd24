/*
 * Fetches one segment over UDP from a server port between 21000 and 21999, rebuilds lost chunks
 * from Reed-Solomon parity, and exposes the bytes as an InputStream. open registers a Transfer
 * under a fresh segment id and starts one shared socket on first use. That socket's daemon thread
 * receives every packet, routes it by segment id to its Transfer, and ticks all transfers. Each
 * Transfer sends requests, then acks listing missing chunks, until every chunk is held in order or
 * it fails. Stream reads the in-order prefix; after a failure it continues from the same byte
 * offset through the caller's HTTP stream, while repeated failures rotate the port and can pause
 * UDP use with a doubling rest.
 */
package com.dorremex.app

import android.net.Uri
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Reliable UDP segment transfer with Reed-Solomon parity. Used only for /c/ chunk
 * segments; when the transfer fails, the caller's stream continues the segment
 * over plain HTTP instead.
 */
object UdpAccel {
    private const val TAG = "TvLiveUdp"

    @Volatile
    var enabled: Boolean = true

    const val PORT_FIRST = 21000
    const val PORT_LAST = 21999

    /**
     * Data header is type 1 + segment 4 + seq 4 + total 4 + size 4 + fecK 2 + timestamp 8 + index
     * 4 = 31 bytes; ackPacket reuses this count because its fixed part also adds up to 31.
     */
    const val DATA_HEAD = 31
    /**
     * Parity header swaps seq for block 4 + row j 2, giving 1 + 4 + 4 + 2 + 4 + 4 + 2 + 8 + 4 = 33
     * bytes.
     */
    const val PARITY_HEAD = 33

    private const val ACK_INTERVAL_MS = 40L
    private const val MAX_MISSING_IN_ACK = 250
    private const val REQUEST_RESEND_MS = 500L
    private const val NO_REPLY_MS = 1000L
    private const val STALL_MS = 3000L
    /**
     * No-reply rest starts at 60 s and doubles on each later trigger up to 600 s: 60, 120, 240,
     * 480, 600.
     */
    private const val REST_FIRST_MS = 60_000L
    private const val REST_MAX_MS = 600_000L
    private val clockStart = System.nanoTime()
    /**
     * The +1 keeps every reading at 1 or more, so the zero values of restUntil and lastAck count
     * as already past.
     */
    private fun now(): Long = (System.nanoTime() - clockStart) / 1_000_000L + 1

    private fun log(message: String) {
        // runCatching keeps a logging failure from escaping into the receive thread or a caller.
        runCatching { Log.i(TAG, message) }
    }

    /**
     * Guards socket, nextSeg, port, failedPorts, unanswered, restUntil and restMs; finish takes it
     * while the calling Transfer's monitor is held.
     */
    private val lock = Any()
    private val transfers = ConcurrentHashMap<Int, Transfer>()
    private val cookies = ConcurrentHashMap<String, ByteArray>()
    private var socket: DatagramSocket? = null
    /**
     * Segment ids start at a random value and increase by one per transfer, so concurrent
     * transfers get distinct map keys.
     */
    private var nextSeg = Random.nextInt(1, Int.MAX_VALUE / 2)
    /**
     * Server port shared by every new transfer; it changes only when a transfer ends with no_reply
     * or stall.
     */
    private var port = randomPort(emptyList())
    /**
     * Holds the last three ports that failed, so randomPort can avoid them.
     */
    private val failedPorts = ArrayDeque<Int>()
    /**
     * Counts no_reply failures since the last success or rest; the second one starts a rest.
     */
    private var unanswered = 0
    private var restUntil = 0L
    private var restMs = REST_FIRST_MS

    @Volatile
    var segmentsOverUdp = 0
        private set

    @Volatile
    var lastFallback: String? = null
        private set

    // clears the statistics
    fun resetCounters() {
        segmentsOverUdp = 0
        lastFallback = null
    }

    // clears the no-reply backoff
    internal fun resetBackoff() {
        synchronized(lock) {
            unanswered = 0
            restUntil = 0
            restMs = REST_FIRST_MS
        }
    }

    // only /c/ chunk segments are fetched over UDP
    fun usable(uri: Uri): Boolean {
        if (!enabled || uri.host == null || !(uri.path ?: "").startsWith("/c/")) return false
        // While resting, every /c/ URI is refused until now() passes restUntil.
        return synchronized(lock) { now() >= restUntil }
    }

    /**
     * rest receives the byte offset already delivered and must return a stream that starts at that
     * offset.
     */
    class Stream(private val transfer: Transfer, private val rest: (Long) -> InputStream) :
        InputStream() {
        private var position = 0L
        private var http: InputStream? = null

        val size get() = transfer.size

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) == 1) one[0].toInt() and 0xFF else -1
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            http?.let { return it.read(buffer, offset, length) }
            if (position >= size) return -1
            // Example: with a PAYLOAD of 1000, position 2500 maps to seq 2 and offset 500 inside
            // that chunk.
            val seq = (position / ReedSolomon.PAYLOAD).toInt()
            // Blocks until chunk seq is in the contiguous prefix, or the transfer completes or
            // fails.
            transfer.awaitMore(seq)
            val data = transfer.chunk(seq)
            if (data != null && seq < transfer.contig) {
                val offInChunk = (position % ReedSolomon.PAYLOAD).toInt()
                // The size - position bound stops the read at the segment end even when the last
                // chunk holds more bytes.
                val canSize = minOf(length.toLong(), (data.size - offInChunk).toLong(), size - position)
                if (canSize <= 0) return -1
                System.arraycopy(data, offInChunk, buffer, offset, canSize.toInt())
                position += canSize
                return canSize.toInt()
            }
            // the transfer stopped - finish this segment on plain HTTP
            if (transfer.failure == null) throw IOException("segment transfer stopped")
            // Once the HTTP stream is opened it is kept in http, so every later read goes straight
            // to it.
            return rest(position).also { http = it }.read(buffer, offset, length)
        }

        override fun close() {
            // Cancelling first makes a transfer that is still running send its done packet and
            // leave the routing map.
            transfer.cancel()
            http?.close()
        }
    }
    fun open(uri: Uri, rest: (Long) -> InputStream): Stream? {
        val host = uri.host ?: return null
        // Keeps the path and query in encoded form, so the request bytes match the URI as sent
        // over HTTP.
        val pathAndQuery = (uri.encodedPath ?: "") + (uri.encodedQuery?.let { "?$it" } ?: "")
        return open(host, pathAndQuery, null, rest)
    }

    internal fun open(
        host: String,
        pathAndQuery: String,
        serverPort: Int?,
        rest: (Long) -> InputStream
    ): Stream? {
        val transfer: Transfer
        try {
            // DNS lookup runs before the lock is taken; an unknown host raises an IOException, and
            // the catch below turns it into null.
            val address = InetSocketAddress(InetAddress.getByName(host), serverPort ?: synchronized(lock) { port })
            transfer = synchronized(lock) {
                // A socket that fails to start makes open return null, so the caller uses HTTP; a
                // later open tries again.
                val sock = socket ?: runCatching { startSocket() }.getOrNull() ?: return null
                val seg = nextSeg++
                Transfer(
                    sock,
                    seg,
                    address,
                    pathAndQuery.toByteArray(Charsets.US_ASCII)
                ).also { transfers[seg] = it }
            }
        } catch (_: IOException) {
            return null
        }
        // A failure before the start was already counted by fail().
        if (transfer.awaitStart() != null) return null
        return Stream(transfer, rest)
    }

    /**
     * Called with the Transfer's monitor held, so the lock is always taken after it.
     */
    private fun finish(transfer: Transfer, failure: String?) {
        transfers.remove(transfer.seg)
        synchronized(lock) {
            if (failure != null) {
                lastFallback = failure
                log("segment over HTTP: $failure (port ${transfer.server.port})")
                // Only no-reply and stall failures blame the port; refusals such as E codes keep
                // it.
                if (failure == "no_reply" || failure == "stall") {
                    failedPorts.addLast(transfer.server.port)
                    while (failedPorts.size > 3) failedPorts.removeFirst()
                    port = randomPort(failedPorts)
                }
                // Example: two no_reply failures in a row set a 60 s rest and raise the next rest
                // to 120 s.
                if (failure == "no_reply" && ++unanswered >= 2) {
                    unanswered = 0
                    restUntil = now() + restMs
                    restMs = minOf(REST_MAX_MS, restMs * 2)
                }
            } else {
                // Success clears the no-reply count and rest length, but an active restUntil stays
                // in force.
                unanswered = 0
                restMs = REST_FIRST_MS
                segmentsOverUdp++
            }
        }
    }

    /**
     * Retries until the value is outside avoid; with at most three ports avoided out of 1000 it
     * ends quickly.
     */
    private fun randomPort(avoid: Collection<Int>): Int {
        var value: Int
        do {
            value = Random.nextInt(PORT_FIRST, PORT_LAST + 1)
        } while (avoid.contains(value))
        return value
    }

    private fun startSocket(): DatagramSocket {
        val sock = DatagramSocket()
        sock.receiveBufferSize = 4 * 1024 * 1024
        // The 10 ms receive timeout wakes the loop even when no packet arrives, so ticks keep
        // running.
        sock.soTimeout = 10
        socket = sock
        Thread({ loop(sock) }, "udp-accel").apply { isDaemon = true }.start()
        return sock
    }

    private fun loop(sock: DatagramSocket) {
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)
        while (true) {
            try {
                packet.setData(buffer)
                sock.receive(packet)
                val from = "${packet.address.hostAddress}:${packet.port}"
                // The buffer is reused for every receive, so each packet is copied to its exact
                // length before dispatch.
                dispatch(buffer.copyOf(packet.length), from)
            } catch (_: SocketTimeoutException) {
            } catch (error: IOException) {
                log("receive failed: ${error.javaClass.simpleName}")
                Thread.sleep(10)
            }
            val now = now()
            // Ticks run after every packet and every timeout, so timers fire about every 10 ms or
            // sooner.
            for (value in transfers.values) value.tick(now)
        }
    }

    /** The first byte is the packet type; the next 4 bytes identify the segment transfer. */
    private fun dispatch(packet: ByteArray, from: String) {
        if (packet.size < 5) return
        val segment = ByteBuffer.wrap(packet, 1, 4).int
        val transfer = transfers[segment] ?: return
        // Packets whose source address and port differ from the transfer's server are dropped.
        if (from != "${transfer.server.address.hostAddress}:${transfer.server.port}") return
        when (packet[0].toInt().toChar()) {
            'C' -> if (packet.size == 21) {
                // A 21-byte cookie packet is type 1 + segment 4 + cookie 16; the cookie is stored
                // per server and sent with later requests.
                cookies[from] = packet.copyOfRange(5, 21)
                transfer.onCookie()
            }

            'D' -> if (packet.size >= DATA_HEAD) transfer.onData(packet)
            'E' -> if (packet.size == 7) transfer.onRefused(ByteBuffer.wrap(packet, 5, 2).short.toInt() and 0xFFFF)
            'P' -> if (packet.size >= PARITY_HEAD + ReedSolomon.PAYLOAD) transfer.onParity(packet)
        }
    }

    fun cookieFor(server: InetSocketAddress) =
        cookies["${server.address.hostAddress}:${server.port}"] ?: ByteArray(16)

    fun requestPacket(seg: Int, cookie: ByteArray, uri: ByteArray): ByteArray {
        return ByteBuffer.allocate(1 + 4 + 16 + uri.size)
            .put('Q'.code.toByte())
            .putInt(seg)
            .put(cookie, 0, 16)
            .put(uri)
            .array()
    }

    /**
     * echoIdx is the unsigned index narrowed by toInt, which keeps its low 32 bits, so the same
     * four bytes go back.
     */
    fun ackPacket(seg: Int, contig: Int, cover: Int, echoTs: Double, received: Int, echoIdx: Int, missing: List<Int>): ByteArray {
        val buffer = ByteBuffer.allocate(DATA_HEAD + missing.size * 4)
        buffer.put('A'.code.toByte())
            .putInt(seg)
            .putInt(contig)
            .putInt(cover)
            .putDouble(echoTs)
            .putInt(received)
            .putInt(echoIdx)
            .putShort(missing.size.toShort())
        for (seq in missing) buffer.putInt(seq)
        return buffer.array()
    }

    fun donePacket(seg: Int): ByteArray {
        return ByteBuffer.allocate(5)
            .put('F'.code.toByte())
            .putInt(seg)
            .array()
    }

    /**
     * Parsed in field order from byte 5; size and idx are read as unsigned 32-bit values.
     */
    class DataHead(val seq: Int, val total: Int, val size: Long, val fecK: Int, val ts: Double, val idx: Long)
    class ParityHead(val block: Int, val j: Int, val total: Int, val size: Long, val fecK: Int, val ts: Double, val idx: Long)

    fun parseData(packet: ByteArray): DataHead {
        val buffer = ByteBuffer.wrap(packet, 5, DATA_HEAD - 5)

        return DataHead(
            buffer.int,
            buffer.int,
            buffer.int.toUInt().toLong(),
            (buffer.short.toInt() and 0xFFFF),
            buffer.double,
            buffer.int.toUInt().toLong()
        )
    }

    fun parseParity(packet: ByteArray): ParityHead {
        val buffer = ByteBuffer.wrap(packet, 5, PARITY_HEAD - 5)
        return ParityHead(
            buffer.int,
            buffer.short.toInt() and 0xFFFF,
            buffer.int,
            buffer.int.toUInt().toLong(),
            buffer.short.toInt() and 0xFFFF,
            buffer.double,
            buffer.int.toUInt().toLong()
        )
    }

    class Transfer(
        private val sock: DatagramSocket,
        val seg: Int,
        val server: InetSocketAddress,
        private val uri: ByteArray
    ) {
        private val started = now()
        /**
         * Stays empty until the first accepted header sets total; chunk() then returns null for
         * any seq outside the array.
         */
        private var chunks = arrayOfNulls<ByteArray>(0)
        private val parity = HashMap<Int, HashMap<Int, ByteArray>>()
        var total = -1
            private set
        var size = 0L
            private set
        private var fecK = 0
        /**
         * Highest chunk seq known to exist; ack scans for missing chunks only up to it.
         */
        private var maxSeen = -1
        /**
         * Count of leading chunks present; Stream may read only seq below this.
         */
        var contig = 0
            private set
        var complete = false
            private set
        var failure: String? = null
            private set
        private var replied = false
        private var lastRequest = -1L
        private var lastProgress = started
        private var lastAck = 0L
        private var echoTs = 0.0
        private var received = 0
        private var maxIdx = 0L

        @Synchronized
        fun chunk(seq: Int) = chunks.getOrNull(seq)

        @Synchronized
        fun awaitStart(): String? {
            tick(now())
            // Waits in 20 ms slices; notifyAll from fail or advance wakes it sooner.
            while (total < 0 && failure == null) (this as Object).wait(20)
            return failure
        }

        @Synchronized
        fun awaitMore(have: Int) {
            while (contig <= have && !complete && failure == null) (this as Object).wait(50)
        }

        @Synchronized
        fun cancel() {
            if (!complete && failure == null) {
                failure = "closed"
                transfers.remove(seg)
                // Unlike fail, cancel skips finish, so a closed transfer leaves the counters and
                // backoff unchanged.
                send(donePacket(seg))
                (this as Object).notifyAll()
            }
        }

        @Synchronized
        fun onCookie() {
            replied = true
            // A negative lastRequest makes the next tick resend the request at once, now with the
            // cookie.
            lastRequest = -1L
            tick(now())
        }

        @Synchronized
        fun onRefused(code: Int) {
            fail("E$code")
        }

        fun onData(packet: ByteArray) {
            synchronized(this) {
                val header = parseData(packet)
                if (!accept(header.total, header.size, header.fecK, header.ts, header.idx)) return
                // Out-of-range seq values are dropped after accept, so they still count as
                // progress.
                if (header.seq !in 0 until total) return
                // Duplicates are ignored, but tick still runs so acks stay current.
                if (chunks[header.seq] == null) {
                    chunks[header.seq] = packet.copyOfRange(DATA_HEAD, packet.size)
                    maxSeen = maxOf(maxSeen, header.seq)
                    advance()
                    // Example: fecK 8 and seq 19 try recovery of block 2, which covers seq 16 to
                    // 23.
                    if (fecK > 0) recover(header.seq / fecK)
                }
                tick(now())
            }
        }

        fun onParity(packet: ByteArray) {
            synchronized(this) {
                val header = parseParity(packet)
                if (!accept(header.total, header.size, header.fecK, header.ts, header.idx)) return
                // Parity is ignored when blocks are off or the block starts past the last chunk.
                if (fecK == 0 || header.block * fecK >= total) return
                parity.getOrPut(header.block) { HashMap() }.let { rows ->
                    if (rows[header.j] == null) rows[header.j] = packet.copyOfRange(PARITY_HEAD, PARITY_HEAD + ReedSolomon.PAYLOAD)
                }
                // Example: fecK 8, total 20, block 2 raises maxSeen to min(19, 23) = 19, so the
                // block's gaps show up in acks.
                maxSeen = maxOf(maxSeen, minOf(total - 1, header.block * fecK + fecK - 1))
                recover(header.block)
                tick(now())
            }
        }

        private fun accept(total: Int, size: Long, fecK: Int, ts: Double, idx: Long): Boolean {
            // Packets after failure or completion, with total out of 1..100000, or with fecK above
            // MAX_K are rejected.
            if (failure != null || complete || total <= 0 || total > 100_000 || fecK > ReedSolomon.MAX_K) return false
            if (this.total < 0) {
                this.total = total
                this.size = size
                chunks = arrayOfNulls(total)
            } else if (total != this.total) return false
            // fecK is overwritten by every accepted packet, not fixed by the first.
            this.fecK = fecK
            replied = true
            echoTs = ts
            // received, the echoed timestamp and maxIdx feed the next ack.
            received++
            maxIdx = maxOf(maxIdx, idx)
            lastProgress = now()
            return true
        }

        private fun advance() {
            val before = contig
            while (contig < total && chunks[contig] != null) contig++
            if (contig != before) (this as Object).notifyAll()
        }

        private fun recover(block: Int) {
            val k = fecK
            val base = block * k
            val width = minOf(k, total - base)
            val known = (0 until width).mapNotNull { i -> chunks[base + i]?.let { i to it } }.toMap()
            val parity = parity[block] ?: return
            // Example: total 20, k 8, block 2 gives base 16, width 4; with 2 known chunks it needs
            // at least 2 parity rows.
            if (known.size == width || known.size + parity.size < width) return
            for ((j, data) in ReedSolomon.recover(known, parity, width)) chunks[base + j] = data
            // Once the block is rebuilt its parity is no longer needed, so it is dropped.
            this.parity.remove(block)
            advance()
        }

        @Synchronized
        fun tick(now: Long) {
            if (failure != null || complete) return
            if (total < 0) {
                // Before any header, missing reply after 1 s is no_reply, and no header within 3 s
                // is stall.
                if (!replied && now - started >= NO_REPLY_MS) {
                    fail("no_reply")
                    return
                }
                if (now - started >= STALL_MS) {
                    fail("stall")
                    return
                }
                if (lastRequest < 0 || now - lastRequest >= REQUEST_RESEND_MS) {
                    send(requestPacket(seg, cookieFor(server), uri))
                    lastRequest = now
                }
                return
            }
            if (contig >= total) {
                // The done packet is sent three times because UDP may lose any one of them.
                repeat(3) { send(donePacket(seg)) }
                complete = true
                finish(this, null)
                (this as Object).notifyAll()
                return
            }
            // After the header, 3 s with no accepted packet ends the transfer as stall.
            if (now - lastProgress >= STALL_MS) {
                fail("stall")
                return
            }
            if (now - lastAck >= ACK_INTERVAL_MS) {
                val missing = ArrayList<Int>()
                // Example: contig 10, maxSeen 14, chunks 11 and 13 absent give missing [11, 13]
                // and cover 14; with no scan, cover stays contig - 1, and maxOf then clamps -1 to
                // 0.
                var cover = contig - 1
                for (i in contig..maxSeen) {
                    if (chunks[i] == null) {
                        // At 250 missing the scan stops, and cover stays at the last index
                        // checked.
                        if (missing.size == MAX_MISSING_IN_ACK) break
                        missing.add(i)
                    }
                    cover = i
                }
                send(ackPacket(seg, contig, maxOf(cover, 0), echoTs, received, maxIdx.toInt(), missing))
                lastAck = now
            }
        }

        private fun fail(reason: String) {
            failure = reason
            // Callers already hold this monitor, which notifyAll needs to wake awaitStart and
            // awaitMore.
            finish(this, reason)
            (this as Object).notifyAll()
        }

        private fun send(bytes: ByteArray) {
            try {
                sock.send(DatagramPacket(bytes, bytes.size, server))
            } catch (error: IOException) {
                // Send errors are only logged; tick's timers resend the request, and acks resume
                // on the next interval.
                log("send failed: ${error.javaClass.simpleName}")
            }
        }
    }
}
