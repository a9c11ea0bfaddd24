/*
 * Collects playback diagnostics for a media3 session by acting both as a TransferListener on data
 * sources and as an AnalyticsListener on the player. reset() marks the start of a session and
 * zeroes the counters, and load events are ignored until it first runs. onReady() and
 * onBuffering() are not listener callbacks, so the owner must call them on player state changes to
 * measure startup time and stalls. Segment throughput comes from network transfers tracked per
 * DataSource from start to end. Decoder, format, dropped-frame, jump and codec-error events fill
 * the remaining fields, and the companion holds the helpers that classify decoders and describe
 * formats.
 */
package com.dorremex.app

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class PlaybackStats : TransferListener, AnalyticsListener {
    /**
     * Per-transfer record: startMs is elapsedRealtime when the segment transfer opened, and bytes
     * grows as onBytesTransferred reports chunks.
     */
    private class Transfer(val startMs: Long) {
        @Volatile var bytes: Long = 0
    }

    /**
     * Keyed by the DataSource instance, so each source has at most one tracked transfer. A new
     * start on the same source replaces its entry, and non-segment transfers never enter the map.
     */
    private val transfers = ConcurrentHashMap<DataSource, Transfer>()

    /**
     * From here through lastSegmentMs the values change only in onTransferEnd; the last* pair
     * describes the most recently finished segment.
     */
    @Volatile var segments = 0; private set
    @Volatile var parallelSegments = 0; private set
    @Volatile var segmentBytes = 0L; private set
    @Volatile var segmentMs = 0L; private set
    @Volatile var lastSegmentBytes = 0L; private set
    @Volatile var lastSegmentMs = 0L; private set
    /**
     * Set once per session, by the first onReady after reset.
     */
    var startupMs: Long? = null; private set
    var stalls = 0; private set
    var stalledMs = 0L; private set

    /** Framy, ktore dekoder zahodil. */
    @Volatile var droppedFrames = 0L; private set

    /**
     * Updated by network transfers of any kind, not only segments; reset() leaves this and the
     * decoder name fields unchanged.
     */
    @Volatile var lastDataAtMs = 0L; private set

    @Volatile var jumps = 0; private set
    @Volatile var lastJump: String? = null; private set

    /**
     * Port of the most recent segment URI, or null when the URI carries no explicit port.
     */
    @Volatile var nodePort: Int? = null; private set

    /**
     * Startup milestones, each in ms measured from reset() through sinceStartMs().
     */
    @Volatile var playlistsReadyMs: Long? = null; private set
    @Volatile var playlistCount = 0; private set
    @Volatile var firstSegmentStartMs: Long? = null; private set
    @Volatile var firstSegmentMs: Long? = null; private set
    @Volatile var firstSegmentBytes = 0L; private set

    /**
     * Bits per millisecond divided by 1000 gives Mbps: 2,500,000 bytes over 2000 ms is 20,000,000
     * / 2000 / 1000 = 10.0. Null until a segment has finished.
     */
    val averageMbps: Double?
        get() = if (segmentMs > 0) segmentBytes * 8.0 / segmentMs / 1000.0 else null

    @Volatile var decoderName: String? = null; private set
    @Volatile var decoderHardware: Boolean? = null; private set
    @Volatile var videoSummary: String? = null; private set
    @Volatile var lastCodecError: String? = null; private set

    /**
     * Pairs of (elapsedRealtime, frames dropped), appended in time order so the oldest entry is at
     * the head; read and written only under synchronized(dropEvents).
     */
    private val dropEvents = ArrayDeque<Pair<Long, Int>>()

    /** Zahodene framy za poslednu minutu. */
    val droppedLastMinute: Int
        get() = synchronized(dropEvents) {
            // Pruning happens on read: entries older than 60 s are removed from the head, which
            // works because each new entry is added at the tail with a later timestamp.
            val cutoff = SystemClock.elapsedRealtime() - 60_000
            while (dropEvents.isNotEmpty() && dropEvents.first().first < cutoff) {
                dropEvents.removeFirst()
            }
            dropEvents.sumOf { it.second }
        }

    private var startRequestedAt = 0L
    private var hasPlayed = false
    private var stallStartedAt = 0L

    /**
     * Before the first reset startRequestedAt is 0, so this would return the whole uptime; the
     * load callbacks guard against that case.
     */
    fun sinceStartMs(): Long = SystemClock.elapsedRealtime() - startRequestedAt

    fun reset() {
        transfers.clear()
        segments = 0
        parallelSegments = 0
        segmentBytes = 0
        segmentMs = 0
        lastSegmentBytes = 0
        lastSegmentMs = 0
        startupMs = null
        stalls = 0
        stalledMs = 0
        stallStartedAt = 0
        // Clearing hasPlayed makes the next onReady count as startup again rather than as the end
        // of a stall.
        hasPlayed = false
        // Sets the origin that startupMs and every sinceStartMs value are measured from, and also
        // enables load tracking.
        startRequestedAt = SystemClock.elapsedRealtime()
        droppedFrames = 0
        playlistsReadyMs = null
        playlistCount = 0
        firstSegmentStartMs = null
        firstSegmentMs = null
        firstSegmentBytes = 0
        jumps = 0
        lastJump = null
        nodePort = null
        videoSummary = null
        lastCodecError = null
        synchronized(dropEvents) { dropEvents.clear() }
    }

    /**
     * Call when the player becomes ready. The first call after reset records startupMs; a later
     * call closes any open stall and adds its length to stalledMs, so buffering at 5000 ms and
     * ready at 5800 ms adds 800.
     */
    fun onReady() {
        val now = SystemClock.elapsedRealtime()
        if (!hasPlayed) {
            hasPlayed = true
            startupMs = now - startRequestedAt
            Log.i(TAG, "startup: playing after ${startupMs}ms")
        }
        if (stallStartedAt != 0L) {
            stalledMs += now - stallStartedAt
            stallStartedAt = 0
        }
    }

    /**
     * Counts a stall only after playback has started and only once per buffering spell, so neither
     * initial buffering nor repeated calls while stalled add to the count. A stall still in
     * progress is not yet included in stalledMs.
     */
    fun onBuffering() {
        if (hasPlayed && stallStartedAt == 0L) {
            stalls++
            stallStartedAt = SystemClock.elapsedRealtime()
        }
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        this.decoderName = decoderName
        // Null only when the name is blank and the platform lookup finds no matching codec.
        decoderHardware = isHardwareDecoder(decoderName)
        Log.i(
            TAG,
            "video decoder $decoderName hardware=$decoderHardware init=${initializationDurationMs}ms",
        )
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        videoSummary = describe(format)
        Log.i(
            TAG,
            "video format $videoSummary codecs=${format.codecs} bitrate=${format.bitrate}",
        )
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long,
    ) {
        // Adds to the session total and also records a timestamped entry for droppedLastMinute.
        this.droppedFrames += droppedFrames
        synchronized(dropEvents) { dropEvents.addLast(SystemClock.elapsedRealtime() to droppedFrames) }
        Log.i(TAG, "dropped $droppedFrames frames in ${elapsedMs}ms (total ${this.droppedFrames})")
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        // A zero start time means reset() has never run, so loads before the first reset are
        // ignored and sinceStartMs() stays meaningful.
        if (startRequestedAt == 0L) return
        // Only the first media load start is recorded; manifest loads are not timed here.
        if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA && firstSegmentStartMs == null) {
            firstSegmentStartMs = sinceStartMs()
        }
    }

    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        // Same guard as in onLoadStarted.
        if (startRequestedAt == 0L) return
        when (mediaLoadData.dataType) {
            // Manifest loads are counted only until the first segment load has started.
            // playlistsReadyMs therefore ends up as the completion time of the last playlist
            // fetched before that point, and later refreshes are ignored.
            C.DATA_TYPE_MANIFEST -> if (firstSegmentStartMs == null) {
                playlistCount++
                playlistsReadyMs = sinceStartMs()
            }
            // Only the first completed media load is recorded, and its bytesLoaded becomes
            // firstSegmentBytes.
            C.DATA_TYPE_MEDIA -> if (firstSegmentMs == null) {
                firstSegmentMs = sinceStartMs()
                firstSegmentBytes = loadEventInfo.bytesLoaded
                Log.i(
                    TAG,
                    "startup: $playlistCount playlists ${playlistsReadyMs}ms, " +
                        "segment requested ${firstSegmentStartMs}ms, done ${firstSegmentMs}ms " +
                        "(${firstSegmentBytes / 1024} KB)",
                )
            }
        }
    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Automaticky prechod a odstranenie polozky sa nepocitaju ako skok.
        if (
            reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION ||
            reason == Player.DISCONTINUITY_REASON_REMOVE
        ) return

        // Signed seconds between the two positions: going from 10000 ms to 40000 ms gives +30.0,
        // and a seek then sets lastJump to seek +30.0s.
        val delta = (newPosition.positionMs - oldPosition.positionMs) / 1000.0
        val cause = when (reason) {
            Player.DISCONTINUITY_REASON_SEEK -> "seek"
            Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT -> "adjust"
            Player.DISCONTINUITY_REASON_SKIP -> "skip"
            else -> "internal"
        }
        jumps++
        lastJump = String.format(Locale.US, "%s %+.1fs", cause, delta)
        Log.i(TAG, "position jump $lastJump (startup ${startupMs}ms, stalls $stalls)")
    }

    override fun onVideoCodecError(
        eventTime: AnalyticsListener.EventTime,
        videoCodecError: Exception,
    ) {
        lastCodecError = "${videoCodecError.javaClass.simpleName}: ${videoCodecError.message}"
        Log.w(TAG, "video codec error on $decoderName", videoCodecError)
    }

    override fun onTransferInitializing(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
    ) = Unit

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        // Only network transfers of segment URIs are timed, so playlists and non-network reads
        // stay out of the throughput figures.
        if (!isNetwork || !ParallelRangeDataSource.isSegment(dataSpec.uri)) return
        transfers[source] = Transfer(SystemClock.elapsedRealtime())
        nodePort = dataSpec.uri.port.takeIf { it > 0 }
    }

    override fun onBytesTransferred(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
        bytesTransferred: Int,
    ) {
        if (isNetwork) lastDataAtMs = SystemClock.elapsedRealtime()
        // Bytes count only for sources registered in onTransferStart.
        transfers[source]?.let { it.bytes += bytesTransferred }
    }

    // Audio and video transfers end on separate loader threads.
    @Synchronized
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        val transfer = transfers.remove(source) ?: return
        // At least 1 ms, so a transfer that starts and ends in the same millisecond still adds to
        // segmentMs and keeps averageMbps defined.
        val elapsed = (SystemClock.elapsedRealtime() - transfer.startMs).coerceAtLeast(1)
        segments++
        if ((source as? ParallelRangeDataSource)?.lastOpenUsedParallel == true) {
            parallelSegments++
        }
        segmentBytes += transfer.bytes
        segmentMs += elapsed
        lastSegmentBytes = transfer.bytes
        lastSegmentMs = elapsed
    }

    companion object {
        const val TAG = "TvLivePlayback"

        /**
         * Lowercases the name, then matches known software prefixes or a .sw name part:
         * OMX.google.h264.decoder becomes omx.google.h264.decoder and matches omx.google..
         */
        fun isSoftwareName(name: String): Boolean {
            val n = name.lowercase()
            return SOFTWARE_PREFIXES.any { n.startsWith(it) } || ".sw." in n || n.endsWith(".sw")
        }

        fun isHardwareDecoder(name: String): Boolean? {
            // On API 29 and above, the platform's MediaCodecInfo flags decide. The return inside
            // runCatching is a non-local return from this function because runCatching is inline.
            // An exception or an unknown name falls through to the name check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching {
                    val info: MediaCodecInfo? = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                        .codecInfos
                        .firstOrNull { it.name.equals(name, ignoreCase = true) }
                    if (info != null) return info.isHardwareAccelerated && !info.isSoftwareOnly
                }
            }
            // Fallback: a software-looking name gives false, a blank name gives null, and any
            // other name is taken as hardware.
            return if (isSoftwareName(name)) false else if (name.isBlank()) null else true
        }

        /** "avc1.640029" -> "High"; nerozpoznane profily budu cislom. */
        fun avcProfile(codecs: String?): String? {
            // Takes the first avc1 or avc3 entry in a comma-separated codecs string and keeps the
            // part after the dot, which must be at least four characters long.
            val hex = codecs
                ?.split(',')
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("avc1.") || it.startsWith("avc3.") }
                ?.substringAfter('.')
                ?.takeIf { it.length >= 4 }
                ?: return null
            val profile = hex.substring(0, 2).toIntOrNull(16) ?: return null
            // The constraint flags are the second hex pair and default to 0 if unparsable, in
            // which case profile 66 reads Baseline. avc1.42E01E gives profile 0x42 = 66 and
            // constraints 0xE0, whose 0x40 bit is set, hence Constrained Baseline.
            val constraints = hex.substring(2, 4).toIntOrNull(16) ?: 0
            return when (profile) {
                66 -> if (constraints and 0x40 != 0) "Constrained Baseline" else "Baseline"
                77 -> "Main"
                88 -> "Extended"
                100 -> "High"
                110 -> "High 10"
                122 -> "High 4:2:2"
                244 -> "High 4:4:4"
                else -> "profile $profile"
            }
        }

        /**
         * Joins whichever of size, frame rate, codec and bitrate are known, separated by spaces.
         * 1920x1080 at 50 fps with avc1.640028 and 5,000,000 bps gives 1920x1080 50.00fps H.264
         * High 5.0Mbps, and the result is empty if none is known.
         */
        fun describe(format: Format): String {
            val parts = mutableListOf<String>()
            if (format.width > 0 && format.height > 0) parts.add("${format.width}x${format.height}")
            if (format.frameRate > 0) {
                parts.add(String.format(Locale.US, "%.2ffps", format.frameRate))
            }
            // Without a codecs string the MIME subtype is used instead, so video/avc becomes avc.
            when (val codecs = format.codecs) {
                null -> format.sampleMimeType?.substringAfter('/')
                else -> when {
                    codecs.startsWith("avc") -> "H.264" + (avcProfile(codecs)?.let { " $it" } ?: "")
                    codecs.startsWith("hvc1") || codecs.startsWith("hev1") -> "H.265"
                    else -> codecs
                }
            }?.let { parts.add(it) }
            if (format.bitrate > 0) {
                parts.add(String.format(Locale.US, "%.1fMbps", format.bitrate / 1_000_000.0))
            }
            return parts.joinToString(" ")
        }
        /**
         * Lowercase, because isSoftwareName compares them against the lowercased name.
         */
        private val SOFTWARE_PREFIXES = listOf(
            "omx.google.",
            "c2.android.",
            "c2.google.",
            "omx.ffmpeg.",
            "c2.ffmpeg.",
        )
    }
}
