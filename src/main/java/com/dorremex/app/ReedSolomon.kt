package com.dorremex.app

/**
 * Reed-Solomon erasure coding over GF(256).
 *
 * Of a block's k data packets and its parity packets, any k of the whole set
 * rebuild the block.
 *
 * Parity is always PAYLOAD bytes; data shorter than PAYLOAD is treated as
 * zero-padded.
 */
object ReedSolomon {
    const val PAYLOAD = 1200          // constant on-wire payload per data/parity packet
    const val MAX_K = 128
    private const val GEN = 0x11d

    /** Multiply in GF(256) using the exp/log tables. */
    fun gfMul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        return exp[log[a] + log[b]]
    }

    // exp/log tables with generator 2
    private val exp = IntArray(512)
    private val log = IntArray(256)

    // 256x256 multiplication table. 64 KiB of heap.
    private val mul = Array(256) { ByteArray(256) }

    init {
        var x = 1
        for (i in 0 until 255) {
            exp[i] = x; log[x] = i
            x = x shl 1
            if ((x and 0x100) != 0) x = x xor GEN
        }
        for (i in 255 until 512) exp[i] = exp[i - 255]
        for (a in 0 until 256) for (b in 0 until 256) mul[a][b] = gfMul(a, b).toByte()
    }

    fun gfInv(a: Int): Int {
        require(a != 0) { "0 has no inverse" }
        return exp[255 - log[a]]
    }

    /** Coefficient of data packet [i] in parity packet [j]. */
    fun coef(j: Int, i: Int): Int = gfInv((j + 128) xor i)

    // dst[0..PAYLOAD) ^= c * src (table-based)
    private fun addScaled(dst: ByteArray, src: ByteArray, c: Int) {
        if (c == 0) return
        val row = mul[c]
        val n = if (src.size < PAYLOAD) src.size else PAYLOAD
        for (t in 0 until n) dst[t] = (dst[t].toInt() xor row[src[t].toInt() and 0xff].toInt()).toByte()
    }

    fun parity(block: List<ByteArray>, j: Int): ByteArray {
        val out = ByteArray(PAYLOAD)
        for (i in block.indices) addScaled(out, block[i], coef(j, i))
        return out
    }

    /**
     * Rebuild missing data packets from the available parity packets.
     * data: data-index -> payload; parity: parity-index -> parity bytes (PAYLOAD each).
     * Returns recovered data index -> bytes (PAYLOAD each), or an empty map when
     * nothing is missing or too few parity packets are available.
     */
    fun recover(data: Map<Int, ByteArray>, parity: Map<Int, ByteArray>, k: Int): Map<Int, ByteArray> {
        val missing = (0 until k).filter { !data.containsKey(it) }
        if (missing.isEmpty()) return emptyMap()
        if (parity.size < missing.size) return emptyMap()

        val used = parity.keys.sorted().take(missing.size)

        // Strip the known data's contribution from each used parity packet, padded to PAYLOAD.
        val pv = used.map { j ->
            val v = parity.getValue(j).copyOf(PAYLOAD)
            for ((d, bytes) in data) addScaled(v, bytes, coef(j, d))
            v
        }

        // Solve the small square system A (W=missing.size): res[l][t] ^= sum_w inv[l][w]*pv[w][t].
        val A = used.map { j -> IntArray(missing.size) { col -> coef(j, missing[col]) } }
        val inv = invert(A)

        val out = LinkedHashMap<Int, ByteArray>()
        for ((l, d) in missing.withIndex()) {
            val vec = ByteArray(PAYLOAD)
            for (w in pv.indices) addScaled(vec, pv[w], inv[l][w])
            out[d] = vec
        }
        return out
    }

    // Gauss-Jordan inverse over GF(256).
    private fun invert(src: List<IntArray>): Array<IntArray> {
        val n = src.size
        val a = Array(n) { r -> IntArray(2 * n) { c ->
            if (c < n) src[r][c] else if (c - n == r) 1 else 0
        } }
        for (col in 0 until n) {
            val piv = (col until n).first { a[it][col] != 0 }
            val t = a[col]; a[col] = a[piv]; a[piv] = t
            val s = gfInv(a[col][col])
            for (c in 0 until 2 * n) a[col][c] = gfMul(s, a[col][c])
            for (r in 0 until n) {
                val f = a[r][col]
                if (r != col && f != 0) for (c in 0 until 2 * n) a[r][c] = a[r][c] xor gfMul(f, a[col][c])
            }
        }
        return Array(n) { r -> a[r].copyOfRange(n, 2 * n) }
    }
}
