package com.dorremex.app

import android.net.Uri
import android.view.KeyEvent
import androidx.media3.common.Player
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.dorremex.app.stub.FakeCodecs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = FakeServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun directPlaylistLoadsWithoutPairingAndANewSourceDropsTheOldList() {
        server.routes["/list.m3u"] = { MockResponse().setBody("#EXTINF:-1,Solo\n${server.address}/a/index.m3u8") }
        val first = launch("${server.address}/list.m3u")
        first.get().awaitPlaying("Solo")
        assertTrue(server.hits("/api/device/hello").isEmpty())
        first.pause().stop().destroy()

        server.routes["/other.m3u"] = { MockResponse().setResponseCode(500) }
        val second = launch("${server.address}/other.m3u").get()
        assertUntil("no list") { second.text(R.id.statusText) == "채널 목록을 받을 수 없습니다: 서버 오류 (HTTP 500)" }
    }

    @Test
    fun unreachableServerIsTriedAgainAndARevokedDeviceStopsPlaying() {
        server.routes["/api/device/hello"] = { MockResponse().setResponseCode(500) }
        val first = launch(server.address)
        assertUntil("unreachable") { first.get().text(R.id.statusText) == "서버에 연결할 수 없습니다. 잠시 후 다시 시도합니다" }
        server.routes["/api/device/hello"] = { FakeServer.json("""{"status":"active","token":"t1"}""") }
        first.get().awaitPlaying("one")
        first.pause().stop().destroy()

        // Revoked: the cached list that started stops and goes, and the next start has nothing to play.
        server.routes["/api/device/hello"] = { FakeServer.json("""{"status":"revoked"}""") }
        repeat(2) {
            val controller = launch()
            val activity = controller.get()
            assertUntil("revoked") { activity.text(R.id.statusText) == "이 기기는 사용이 중지되었습니다" }
            val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
            assertFalse("stays stopped", runUntil(3_000) { !activity.shown(R.id.statusText) || player.playbackState != Player.STATE_IDLE })
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.channelList).adapter!!.itemCount)
            assertNull(Prefs(activity).deviceToken)
            controller.pause().stop().destroy()
        }
        assertEquals(1, server.hits("/playlist.m3u").size)
    }

    @Test
    fun cachedListIsKeptOn304AndOnAFailedRefresh() {
        launch(server.address).apply { get().awaitPlaying("one") }.pause().stop().destroy()
        val again = launch().get()
        assertUntil("refreshed") { server.hits("/playlist.m3u").size == 2 }
        assertTrue(server.hits("/playlist.m3u")[1].getHeader("If-None-Match") != null)
        again.awaitPlaying("one")

        server.routes["/playlist.m3u"] = { MockResponse().setResponseCode(500) }
        val third = launch().get()
        assertUntil("failed") { ShadowToast.getTextOfLatestToast() == "목록을 새로 받지 못해 저장된 목록을 씁니다: 서버 오류 (HTTP 500)" }
        assertEquals(3, third.findViewById<RecyclerView>(R.id.channelList).adapter!!.itemCount)
    }

    @Test
    fun importedServerPairsAfterApprovalThenPlaysTheList() {
        server.routes["/api/device/hello"] = { FakeServer.json("""{"status":"pending","code":"4821"}""") }
        val activity = launch(server.address).get()
        assertUntil("pairing code") { activity.text(R.id.pairingCode) == "4821" }
        assertTrue(activity.shown(R.id.pairingPanel))

        server.routes["/api/device/hello"] = { FakeServer.json("""{"status":"active","token":"t1"}""") }
        activity.awaitPlaying("one")
        assertFalse(activity.shown(R.id.pairingPanel))
        assertEquals("t1", Prefs(activity).deviceToken)
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.channelList).adapter!!.itemCount)
        assertEquals("One", activity.text(R.id.infoName))
    }

    @Test
    fun listOpensAndAClickPlaysAndIsResumedAtTheNextStart() {
        val controller = launch(server.address)
        val activity = controller.get()
        activity.awaitPlaying("one")
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.shown(R.id.listPanel))
        val list = activity.findViewById<RecyclerView>(R.id.channelList)
        assertUntil("rows") { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertFalse(activity.shown(R.id.listPanel))
        activity.awaitPlaying("two")
        controller.pause().stop().destroy()

        val again = launch().get()
        assertUntil("resumed") { again.text(R.id.infoName) == "Two" }
    }

    @Test
    fun zapsUpDownInvertedAndByTypedNumber() {
        val activity = launch(server.address).get()
        activity.awaitPlaying("one")
        activity.press(KeyEvent.KEYCODE_CHANNEL_UP)
        activity.awaitPlaying("two")
        Prefs(activity).invertUpDown = true
        activity.press(KeyEvent.KEYCODE_CHANNEL_UP)
        activity.awaitPlaying("one")

        activity.press(KeyEvent.KEYCODE_3)
        assertEquals("3", activity.text(R.id.numberInput))
        activity.awaitPlaying("three")
        assertEquals("3", activity.text(R.id.infoNumber))
        activity.press(KeyEvent.KEYCODE_9)
        activity.press(KeyEvent.KEYCODE_ENTER)
        assertEquals("9번 채널이 없습니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playsSegmentsOverRangesWithTheStreamHeadersAndTakesAWarmedEntry() {
        FakeCodecs.register()
        server.playlist(
            """#EXTINF:-1 tvg-id="one",One""", "#EXTVLCOPT:http-user-agent=TestUA/1", "${server.address}/a/master.m3u8",
            """#EXTINF:-1 tvg-id="two",Two""", "${server.address}/b/master.m3u8",
        )
        val activity = launch(server.address).get()
        activity.awaitPlaying("one")
        assertUntil("segments") { server.hits("/a/seg1.ts").isNotEmpty() }
        val segment = server.hits("/a/seg0.ts").first()
        assertEquals("bytes=0-65535", segment.getHeader("Range"))
        assertEquals("TestUA/1", segment.getHeader("User-Agent"))

        assertUntil("neighbour kept warm") { server.hits("/b/master.m3u8").isNotEmpty() }
        activity.press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertUntil("next channel") { server.hits("/b/seg0.ts").isNotEmpty() }
        assertEquals(1, server.hits("/b/master.m3u8").size)
    }

    @Test
    fun aRangeAnswerWithoutATotalIsReadWhole() {
        val bytes = ByteArray(100_000) { it.toByte() }
        server.routes["/u/seg0.ts"] = { request ->
            if (request.getHeader("Range") == null) MockResponse().setBody(Buffer().write(bytes))
            else MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-65535/*")
                .setBody(Buffer().write(bytes, 0, 65536))
        }
        val source = ParallelRangeDataSource.Factory(
            OkHttpDataSource.Factory(Http.playbackClient), Http.playbackClient, emptyMap(), true,
        ).createDataSource()
        source.open(DataSpec(Uri.parse("${server.address}/u/seg0.ts")))
        assertArrayEquals(bytes, DataSourceUtil.readToEnd(source))
        source.close()
    }

    @Test
    fun aFailingStreamMovesToTheNextSourceThenReconnects() {
        server.playlist(
            """#EXTINF:-1 tvg-id="one",One""", "${server.address}/gone/missing.m3u8",
            """#EXTINF:-1 tvg-id="one",One""", "${server.address}/a/index.m3u8",
        )
        val activity = launch(server.address).get()
        assertUntil("second source") { activity.text(R.id.infoDetail) == "소스 2/2" }
        assertUntil("ready") { !activity.shown(R.id.statusText) }

        server.routes["/a/index.m3u8"] = { MockResponse().setResponseCode(500) }
        activity.press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertUntil("reconnecting") { activity.text(R.id.statusText) == "다시 연결하는 중… (네트워크 오류)" }
    }

    @Test
    fun aStreamWhoseDataStopsIsReconnected() {
        server.playlist("""#EXTINF:-1 tvg-id="one",One""", "${server.address}/s/index.m3u8")
        server.routes["/s/seg0.ts"] = { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        val activity = launch(server.address).get()
        assertUntil("stalled", 30_000) { activity.text(R.id.statusText) == "다시 연결하는 중… (데이터가 들어오지 않음)" }
    }

    @Test
    fun rejectedTokenPairsAgain() {
        Prefs(RuntimeEnvironment.getApplication()).deviceToken = "old"
        server.routes["/api/device/hello"] = { request ->
            val fresh = request.body.readUtf8().contains("\"have_token\":false")
            FakeServer.json(if (fresh) """{"status":"active","token":"t1"}""" else """{"status":"active"}""")
        }
        val activity = launch(server.address).get()
        activity.awaitPlaying("one")
        assertEquals("t1", Prefs(activity).deviceToken)
        assertEquals(2, server.hits("/api/device/hello").size)
    }

    @Test
    fun backClosesTheListFirstThenQuitsOnTheSecondPress() {
        val activity = launch(server.address).get()
        activity.awaitPlaying("one")
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.shown(R.id.listPanel))
        runUntil { !activity.shown(R.id.infoBanner) }
        activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals("한 번 더 누르면 종료합니다", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }
}
