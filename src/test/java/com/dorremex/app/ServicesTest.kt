/*
 * Runs MainActivity under Robolectric against a FakeServer to check UDP segment delivery, the
 * zap-report queue, the stats overlay, the splash ad and the update offer. Each test sets routes
 * on the server before launching, then drives keys and the main looper, waiting with assertUntil
 * or runUntil for network or timer effects. Video tests register FakeCodecs first, and UDP tests
 * reset UdpAccel's counters or backoff so earlier tests do not leak into their asserts. The server
 * is shut down after each test.
 */
package com.dorremex.app

import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.dorremex.app.stub.FakeCodecs
import com.dorremex.app.stub.UdpRelay
import java.net.DatagramSocket
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** UDP acceleration, zap reports, the stats overlay, the splash ad and updates, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val server = FakeServer()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Lowercase hex SHA-256, the form the splash tests put in the sha256 field.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun udpCarriesCSegmentsAndWhenOffSendsNoDatagram() {
        FakeCodecs.register()
        UdpAccel.resetCounters()
        // The relay serves the test's /hls/ resources by last path segment and drops a share of
        // 0.2 of the datagrams, so delivery must succeed despite loss.
        val relay = UdpRelay({ javaClass.getResourceAsStream("/hls/" + it.substringAfterLast('/'))?.readBytes() }, drop = 0.2)
            .start()
        server.playlist("""#EXTINF:-1 tvg-id="one",One""", "${server.address}/c/index.m3u8")
        val controller = launch(server.address)
        assertUntil("over UDP") { UdpAccel.segmentsOverUdp >= 3 }
        // No HTTP hit under /c/seg means those segments came by UDP.
        assertTrue(server.hits("/c/seg").isEmpty())

        // Stopping and restarting the activity makes it run with udpAccel switched off, as on a
        // return from Settings.
        controller.pause().stop()
        Prefs(context).udpAccel = false
        controller.restart().resume()
        // This snapshots the datagram count. Once HTTP fetches seg2.ts, the count must be
        // unchanged, so nothing went over UDP while the switch was off.
        val datagrams = relay.received.get()
        assertUntil("over HTTP") { server.hits("/c/seg2.ts").isNotEmpty() }
        assertEquals(datagrams, relay.received.get())
    }

    @Test
    fun oneUnansweredTransferDoesNotPauseUdp() {
        UdpAccel.enabled = true
        UdpAccel.resetBackoff()
        // The bound socket never replies. open must give up with null and never call its callback,
        // which would fail the test.
        DatagramSocket().use { silent ->
            assertNull(UdpAccel.open("127.0.0.1", "/c/seg0.ts", silent.localPort) { error("not started") })
        }
        // After that one unanswered transfer the host is still usable, so a single miss starts no
        // backoff. The reset after it keeps this test's state from reaching later tests.
        assertTrue(UdpAccel.usable(Uri.parse("http://127.0.0.1/c/seg0.ts")))
        UdpAccel.resetBackoff()
    }

    @Test
    fun zapsArePostedWithTheTokenAndStayQueuedOnServerErrors() {
        var calls = 0
        // The first stats POST gets 500 and every later one gets 204, so exactly one retry is
        // expected.
        server.routes["/api/device/stats"] = { MockResponse().setResponseCode(if (calls++ == 0) 500 else 204) }
        val activity = launch(server.address).get()
        activity.awaitPlaying("one")
        // Zapping from one to two produces a report for channel one.
        activity.press(KeyEvent.KEYCODE_CHANNEL_UP)
        activity.awaitPlaying("two")

        val posts = { server.hits("/api/device/stats") }
        // Each call advances the main looper's clock by 30 seconds, driving the report timer
        // without waiting in real time.
        val halfMinutes = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) }
        assertUntil("posted again after a 5xx") { halfMinutes(); posts().size >= 2 }
        // Both the failed post and the retried post carry token t1 and channel one, so the 5xx
        // left the report queued.
        for (post in posts()) {
            val report = JSONObject(post.body.readUtf8())
            assertEquals("t1", report.getString("token"))
            assertEquals("one", report.getJSONArray("items").getJSONObject(0).getString("channel"))
        }
        // The clock keeps advancing for a further while. After the 204 the report is gone, so the
        // count stays at two.
        runUntil(2_000) { halfMinutes(); false }
        assertEquals(2, posts().size)
    }

    @Test
    fun statsOverlayShowsOnReturnFromSettingsWithTheSwitchOn() {
        FakeCodecs.register()
        val controller = launch(server.address)
        val activity = controller.get()
        activity.awaitPlaying("one")
        assertFalse(activity.shown(R.id.statsText))
        activity.findViewById<View>(R.id.settingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A return from Settings is simulated by pause, stop, restart and resume, with showStats
        // set in between.
        controller.pause().stop()
        Prefs(context).showStats = true
        controller.restart().resume()
        // 디코더 means decoder. The overlay must name the fake decoder registered above, and its next
        // line must read "parallel on, UDP on".
        assertUntil("stats") { activity.text(R.id.statsText).contains("디코더: fake.avc.decoder") }
        assertTrue(activity.text(R.id.statsText).contains("병렬 켜짐, UDP 켜짐"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun storedAdCountsDownToSkipAndAChangedOneIsDownloaded() {
        val stored = javaClass.getResourceAsStream("/splash.png")!!.readBytes()
        server.routes["/splash.img"] = { MockResponse().setBody(Buffer().write(stored)) }
        // An ad is stored first: enabled, shown for 8 seconds, skippable after 2, with the image's
        // hash.
        runBlocking { SplashAd(context).download(server.address, SplashAd.Remote(true, 8, 2, sha256(stored))) }
        val next = ByteArray(64) { it.toByte() }
        // The server now offers a different image, so the launch shows the stored ad and must
        // fetch the new one for next time.
        server.routes["/splash.json"] = {
            FakeServer.json("""{"enabled":true,"seconds":8,"skipAfter":2,"sha256":"${sha256(next)}"}""")
        }
        server.routes["/splash.img"] = { MockResponse().setBody(Buffer().write(next)) }

        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV, as NATIVE graphics starts in touch mode
        val activity = launch(server.address).get()
        assertTrue(activity.shown(R.id.splashImage))
        // The label counts down ("skip in 2 seconds"). A center press before it ends leaves the
        // splash up.
        assertEquals("2초 후 건너뛰기", activity.text(R.id.splashSkip))
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.shown(R.id.splash))
        // Once the label reads 건너뛰기 (skip), the same press closes the splash.
        assertUntil("skippable") { activity.text(R.id.splashSkip) == "건너뛰기" }
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(activity.shown(R.id.splash))
        // The stored ad must now hold the newly fetched bytes.
        assertUntil("next ad") { SplashAd(context).stored()?.image?.readBytes()?.contentEquals(next) == true }
    }

    @Test
    fun newerVersionIsOfferedAndInstalledThroughASession() {
        // versionCode 24 must count as newer, while the next test shows that 23 does not. The
        // relative url resolves to /update.apk on this server.
        server.routes["/update.json"] = { FakeServer.json("""{"versionCode":24,"versionName":"1.8.0","url":"update.apk"}""") }
        server.routes["/update.apk"] = { MockResponse().setBody("APK") }
        val activity = launch(server.address).get()
        assertUntil("dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the dialog downloads the APK and opens a PackageInstaller session.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val installer = activity.packageManager.packageInstaller
        assertUntil("committed") { server.hits("/update.apk").isNotEmpty() && installer.allSessions.isNotEmpty() }
        // The commit is given time to settle before the shadow marks the session failed. The app
        // must then toast "could not install the update".
        runUntil(500) { false }
        shadowOf(installer).setSessionFails(installer.allSessions.first().sessionId)
        assertUntil("failure told") { ShadowToast.getTextOfLatestToast() == "업데이트를 설치하지 못했습니다" }
    }

    @Test
    fun anOfferThatIsNotNewerShowsNothing() {
        server.routes["/update.json"] = { FakeServer.json("""{"versionCode":23,"versionName":"1.7.2","url":"update.apk"}""") }
        launch(server.address).get().awaitPlaying("one")
        // The test waits until the update check is made, then half a second more, so any dialog
        // would have appeared.
        assertUntil("asked") { server.hits("/update.json").isNotEmpty() }
        runUntil(500) { false }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
