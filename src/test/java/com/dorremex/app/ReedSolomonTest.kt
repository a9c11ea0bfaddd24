/*
 * Checks that ReedSolomon.recover rebuilds lost data payloads from the surviving ones plus parity.
 */
package com.dorremex.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ReedSolomonTest {
    @Test
    fun anyKOfDataAndParityRebuildTheBlock() {
        val block = List(4) { i -> ByteArray(ReedSolomon.PAYLOAD) { (i * 31 + it).toByte() } }
        val parity = mapOf(0 to ReedSolomon.parity(block, 0), 1 to ReedSolomon.parity(block, 1))
        // There are four data shards and two parities. Shards 0 and 3 plus both parities make four
        // pieces, enough to rebuild 1 and 2, and only those missing indices come back.
        val rebuilt = ReedSolomon.recover(mapOf(0 to block[0], 3 to block[3]), parity, 4)
        assertEquals(setOf(1, 2), rebuilt.keys)
        assertArrayEquals(block[1], rebuilt[1])
        assertArrayEquals(block[2], rebuilt[2])
    }
}
