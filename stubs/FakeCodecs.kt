// Stand-in (stubs/): the device's part of the host, the decoders a TV has and Robolectric lacks.
package com.dorremex.app.stub

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Fake H.264 + AAC decoders for Robolectric (nothing is really decoded). Call in each test (Robolectric resets
 * both registries between tests). Video: output buffer = input bytes (renderer only needs buffers + timestamps).
 * Audio: each AAC access unit -> 1024 stereo 16-bit frames of silence (must be whole PCM frames, or
 * DefaultAudioSink fails with BufferUnderflowException).
 */
object FakeCodecs {
    private fun pl(profile: Int, level: Int) = CodecProfileLevel().apply { this.profile = profile; this.level = level }

    fun register() {
        // media3 caches MediaCodecList answers in a static map that outlives Robolectric's per-test reset
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache()
        val avc = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(
                pl(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel52),
                pl(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCLevel52),
                pl(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel52),
                pl(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52)))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("fake.avc.decoder").setIsEncoder(false).setCapabilities(avc).build())
        ShadowMediaCodec.addDecoder("fake.avc.decoder", ShadowMediaCodec.CodecConfig(150_000, 150_000) { i, o -> o.put(i) })

        val aac = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 8))
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(pl(CodecProfileLevel.AACObjectLC, 0), pl(CodecProfileLevel.AACObjectHE, 0)))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("fake.aac.decoder").setIsEncoder(false).setCapabilities(aac).build())
        ShadowMediaCodec.addDecoder("fake.aac.decoder", ShadowMediaCodec.CodecConfig(20_000, 8_192) { i, o ->
            if (i.hasRemaining()) { i.position(i.limit()); o.put(ByteArray(1024 * 2 * 2)) }
        })
    }
}
