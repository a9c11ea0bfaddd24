/*
 * Checks that Routes rejects a server list whose signature was made with a different key, and that
 * the current server stays as it was.
 */
package com.dorremex.app

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    @Test
    fun aListSignedWithAnotherKeyIsRefusedAndTheServersStay() {
        Routes.init(RuntimeEnvironment.getApplication())
        val before = Routes.server
        val now = System.currentTimeMillis() / 1000
        // The issued and expires window is current, so the list is refused for its signature
        // alone.
        val payload = JSONObject().put("version", 1).put("servers", JSONArray().put("http://198.51.100.7/app"))
            .put("issued", now).put("expires", now + 3600).toString()
        // A new RSA key pair is made on each run, so the signature is well formed but comes from
        // an unrelated key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(keys.private)
            update(payload.toByteArray())
        }.sign()
        val list = JSONObject().put("payload", payload)
            .put("signature", Base64.getEncoder().encodeToString(signature)).toString()

        assertNull(Routes.parse(list))
        assertFalse(Routes.offer(list))
        assertEquals(before, Routes.server)
        // The built-in server is still recognised when written with a trailing slash.
        assertTrue(Routes.isBuiltInServer("$before/"))
    }
}
