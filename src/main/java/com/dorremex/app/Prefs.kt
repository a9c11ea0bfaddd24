package com.dorremex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID

/**
 * Small key-value store for app settings and the device identity.
 */
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("tvlive", Context.MODE_PRIVATE)

    /**
     * The flag is written in the same edit as the removal, so this runs once per install. A later
     * migration would need to compare against 2.
     */
    init {
        // One-time migration: a saved source that is not a direct playlist address is dropped,
        // so the built-in default applies again.
        if (prefs.getInt(KEY_SOURCE_MIGRATION, 0) < 1) {
            val saved = prefs.getString(KEY_SOURCE, null)
            prefs.edit().apply {
                if (saved != null && !SourceAddress.isDirectPlaylist(saved)) {
                    remove(KEY_SOURCE)
                }
                putInt(KEY_SOURCE_MIGRATION, 1)
            }.apply()
        }
    }

    /** Playlist source address. Falls back to the built-in server ([Routes.server]) when unset or
     *  blank; setting a built-in server address clears the stored value. */
    var sourceUrl: String
        get() = prefs.getString(KEY_SOURCE, null)?.takeIf { it.isNotBlank() } ?: Routes.server
        set(value) = prefs.edit {
            // A built-in address is not stored, so the getter keeps following Routes.server.
            if (Routes.isBuiltInServer(value)) remove(KEY_SOURCE) else putString(KEY_SOURCE, value)
        }

    /** Key of the last channel that was watched, for resume-on-launch. */
    var lastChannelKey: String?
        get() = prefs.getString(KEY_LAST_CHANNEL, null)
        set(value) = prefs.edit { putString(KEY_LAST_CHANNEL, value) }

    /**
     * Swap the channel-up/down remote buttons, for providers whose numbering runs opposite to the
     * remote's layout.
     */
    var invertUpDown: Boolean
        get() = prefs.getBoolean(KEY_INVERT, false)
        set(value) = prefs.edit { putBoolean(KEY_INVERT, value) }

    /** Download in parallel chunks; disable to fall back to a single stream. */
    var parallelDownload: Boolean
        get() = prefs.getBoolean(KEY_PARALLEL, true)
        set(value) = prefs.edit { putBoolean(KEY_PARALLEL, value) }

    /** UDP acceleration for live UDP streams. */
    var udpAccel: Boolean
        get() = prefs.getBoolean(KEY_UDP, true)
        set(value) = prefs.edit { putBoolean(KEY_UDP, value) }

    /** Overlay decoder/renderer stats on playback. */
    var showStats: Boolean
        get() = prefs.getBoolean(KEY_SHOW_STATS, false)
        set(value) = prefs.edit { putBoolean(KEY_SHOW_STATS, value) }

    /** Wall-clock time the cached playlist was last updated (0 = never). */
    var playlistUpdatedAt: Long
        get() = prefs.getLong(KEY_UPDATED_AT, 0L)
        set(value) = prefs.edit { putLong(KEY_UPDATED_AT, value) }

    /**
     * Null means the next refresh sends no If-None-Match header.
     */
    var playlistEtag: String?
        get() = prefs.getString(KEY_ETAG, null)
        set(value) = prefs.edit { putString(KEY_ETAG, value) }

    /** Device token, or null until this device registers. */
    var deviceToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_TOKEN, value) }

    /** Per-device id (a UUID), generated on first use. */
    val deviceId: String
        /**
         * An absent id mints a new id and secret together, replacing any stored secret.
         */
        @Throws(IOException::class)
        get() = prefs.getString(KEY_DEVICE_ID, null) ?: newIdentity().first

    /** Per-install random secret, generated on first use. */
    val deviceSecret: String
        /**
         * An absent secret also replaces the stored id, since both are minted together.
         */
        @Throws(IOException::class)
        get() = prefs.getString(KEY_DEVICE_SECRET, null) ?: newIdentity().second

    /**
     * "Identity reset": mint a fresh device id + secret and drop the old token.
     */
    @Throws(IOException::class)
    fun resetDeviceIdentity() {
        // This always overwrites both values. The token is dropped because it belongs to the old
        // identity.
        newIdentity()
        deviceToken = null
    }

    @Throws(IOException::class)
    private fun newIdentity(): Pair<String, String> {
        val id = UUID.randomUUID().toString()
        // Each of the 24 random bytes formats as two lowercase hex digits, giving a 48-character
        // secret.
        val secret = ByteArray(24).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // The id and secret go in one edit, so the two keys are saved together.
        prefs.edit {
            putString(KEY_DEVICE_ID, id)
            putString(KEY_DEVICE_SECRET, secret)
        }
        return id to secret
    }

    private companion object {
        const val KEY_SOURCE = "playlist_url"
        const val KEY_LAST_CHANNEL = "last_channel"
        const val KEY_INVERT = "invert_up_down"
        const val KEY_PARALLEL = "parallel_download"
        const val KEY_UDP = "udp_accel"
        const val KEY_SHOW_STATS = "show_stats"
        const val KEY_ETAG = "playlist_etag"
        const val KEY_UPDATED_AT = "playlist_updated_at"
        const val KEY_TOKEN = "device_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_SECRET = "device_secret"
        const val KEY_SOURCE_MIGRATION = "source_migration"
    }
}
