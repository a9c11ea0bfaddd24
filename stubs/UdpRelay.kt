// Stand-in (stubs/): the source server's UDP segment relay, the far end of UdpAccel's protocol.
package com.dorremex.app.stub

import com.dorremex.app.ReedSolomon
import com.dorremex.app.UdpAccel
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Serves /c/ segments over UDP on [ports]: a request (Q) without the right cookie gets one (C);
 * with it, the segment goes out as data packets (D) in blocks of [FEC_K] with [PARITY] Reed-Solomon
 * parity packets (P) each; acks (A) get their missing packets again, done (F) ends the transfer,
 * and an unknown segment is refused (E 404). [drop] is the share of first data sends left out, so
 * that the client has to recover them.
 */
class UdpRelay(
    private val files: (String) -> ByteArray?,
    private val ports: IntRange = UdpAccel.PORT_FIRST..UdpAccel.PORT_LAST,
    private val drop: Double = 0.0,
) {
    /** Datagrams received so far. */
    val received = AtomicInteger()
    private val selector = Selector.open()
    private val secret = Random.nextBytes(16)
    private val sends = ConcurrentHashMap<String, Send>()
    private val index = AtomicInteger()

    private inner class Send(val channel: DatagramChannel, val to: SocketAddress, val seg: Int, val bytes: ByteArray) {
        val total = (bytes.size + ReedSolomon.PAYLOAD - 1) / ReedSolomon.PAYLOAD
        @Volatile var done = false

        fun chunk(seq: Int) = bytes.copyOfRange(seq * ReedSolomon.PAYLOAD, minOf(bytes.size, (seq + 1) * ReedSolomon.PAYLOAD))

        fun data(seq: Int) = packet('D', UdpAccel.DATA_HEAD, chunk(seq)) { it.putInt(seq).putInt(total).putInt(bytes.size).putShort(FEC_K.toShort()) }

        fun parity(block: Int, j: Int): ByteArray {
            val chunks = (block * FEC_K until minOf(total, (block + 1) * FEC_K)).map(::chunk)
            return packet('P', UdpAccel.PARITY_HEAD, ReedSolomon.parity(chunks, j)) {
                it.putInt(block).putShort(j.toShort()).putInt(total).putInt(bytes.size).putShort(FEC_K.toShort())
            }
        }

        private fun packet(type: Char, head: Int, payload: ByteArray, fields: (ByteBuffer) -> Unit): ByteArray {
            val buffer = ByteBuffer.allocate(head + payload.size).put(type.code.toByte()).putInt(seg)
            fields(buffer)
            return buffer.putDouble(System.nanoTime() / 1e9).putInt(index.incrementAndGet()).put(payload).array()
        }

        fun send(packet: ByteArray) {
            if (!done) channel.send(ByteBuffer.wrap(packet), to)
        }

        fun run() = thread(isDaemon = true, name = "udp-relay-send") {
            for (block in 0 until (total + FEC_K - 1) / FEC_K) {
                for (seq in block * FEC_K until minOf(total, (block + 1) * FEC_K)) {
                    if (Random.nextDouble() >= drop) send(data(seq))
                }
                repeat(PARITY) { send(parity(block, it)) }
                Thread.sleep(1)
            }
        }
    }

    fun start(): UdpRelay {
        for (port in ports) {
            DatagramChannel.open().bind(InetSocketAddress(port)).configureBlocking(false)
                .register(selector, SelectionKey.OP_READ)
        }
        thread(isDaemon = true, name = "udp-relay") {
            val buffer = ByteBuffer.allocate(65536)
            while (true) {
                selector.select()
                for (key in selector.selectedKeys()) {
                    val channel = key.channel() as DatagramChannel
                    while (true) {
                        buffer.clear()
                        val from = channel.receive(buffer) ?: break
                        received.incrementAndGet()
                        buffer.flip()
                        runCatching { handle(channel, from, buffer) }
                    }
                }
                selector.selectedKeys().clear()
            }
        }
        return this
    }

    private fun cookie(from: SocketAddress) =
        MessageDigest.getInstance("SHA-256").digest(secret + from.toString().toByteArray()).copyOf(16)

    private fun handle(channel: DatagramChannel, from: SocketAddress, p: ByteBuffer) {
        val type = p.get().toInt().toChar()
        val seg = p.int
        val key = "$from/$seg"
        when (type) {
            'Q' -> {
                val cookie = ByteArray(16).also { p.get(it) }
                val path = String(ByteArray(p.remaining()).also { p.get(it) }, Charsets.US_ASCII)
                val reply = cookie(from)
                if (!cookie.contentEquals(reply)) {
                    channel.send(ByteBuffer.allocate(21).put('C'.code.toByte()).putInt(seg).put(reply).flip(), from)
                } else if (!sends.containsKey(key)) {
                    val bytes = path.takeIf { it.startsWith("/c/") }?.let(files)
                    if (bytes == null) {
                        channel.send(ByteBuffer.allocate(7).put('E'.code.toByte()).putInt(seg).putShort(404).flip(), from)
                    } else {
                        sends[key] = Send(channel, from, seg, bytes).also { it.run() }
                    }
                }
            }
            'A' -> {
                val send = sends[key] ?: return
                p.position(UdpAccel.DATA_HEAD - 2)
                repeat(p.short.toInt()) { send.send(send.data(p.int)) }
            }
            'F' -> sends.remove(key)?.done = true
        }
    }

    private companion object {
        const val FEC_K = 8
        const val PARITY = 2
    }
}
