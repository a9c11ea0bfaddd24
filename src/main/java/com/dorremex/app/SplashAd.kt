package com.dorremex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * A splash advertisement, stored in the app's files together with its timing.
 * The image is checked by SHA-256 before it is used, and only the image is
 * decoded.
 */
class SplashAd(context: Context) {
    class Ad(val seconds: Int, val skipAfter: Int, val image: File)

    class Remote(val enabled: Boolean, val seconds: Int, val skipAfter: Int, val sha256: String?)

    private val dir = File(context.filesDir, "splash")
    private val configFile = File(dir, "splash.json")
    private val imageFile = File(dir, "splash.img")

    /** The advertisement, if one was downloaded — decided from local files only. */
    fun stored(): Ad? = runCatching {
        if (!imageFile.isFile) return null
        JSONObject(configFile.readText()).let {
            // Stored values are clamped again, so an edited file still yields 1 to 30 seconds.
            Ad(it.getInt("seconds").coerceIn(1, MAX_SECONDS),
                it.getInt("skipAfter").coerceIn(0, MAX_SECONDS),
                imageFile)
        }
    }.getOrNull()

    /** Decodes the image at a size the screen can show, without loading it in full. */
    fun decode(ad: Ad, maxWidth: Int, maxHeight: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(ad.image.path, bounds)
        var sample = 1
        // Doubles the sample while both halved sides still reach the target. For example,
        // 4000×2000 shown at 1000×500 gives 4, which decodes at 1000×500.
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2
        }
        BitmapFactory.decodeFile(ad.image.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    /** Reads the advertisement settings from the server, on a background thread; null on HTTP 404. */
    suspend fun fetch(server: String): Remote? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(SourceAddress.serverEndpoint(server, "/splash.json"))
            .header("User-Agent", PlaylistRepository.USER_AGENT).build()
        Http.client.newCall(request).execute().use { response ->
            if (response.code == 404) return@withContext null
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            JSONObject(checkNotNull(response.body).string()).let {
                Remote(
                    enabled = it.optBoolean("enabled"),
                    seconds = it.optInt("seconds", 5).coerceIn(1, MAX_SECONDS),
                    skipAfter = it.optInt("skipAfter", 3).coerceIn(0, MAX_SECONDS),
                    sha256 = it.optString("sha256").takeIf(String::isNotEmpty)?.takeIf { v -> v.length == 64 },
                )
            }
        }
    }

    /** Adopts the server's settings and reuses the stored image only if it is the same one. */
    fun apply(remote: Remote): Ad? {
        // When the ad is disabled or has no usable hash, both files are removed so stored() finds
        // nothing.
        if (!remote.enabled || remote.sha256 == null) {
            configFile.delete()
            imageFile.delete()
            return null
        }
        val storedHash = runCatching { JSONObject(configFile.readText()).optString("sha256") }.getOrNull()
        if (storedHash == remote.sha256 && imageFile.isFile) {
            writeConfig(remote)
            return Ad(remote.seconds, remote.skipAfter, imageFile)
        }
        // Null here means the stored image is missing or differs, and only download() can then
        // provide it.
        return null
    }

    /** Downloads and verifies a new image. A verified image replaces the old one. */
    suspend fun download(server: String, remote: Remote) = withContext(Dispatchers.IO) {
        val wanted = remote.sha256 ?: return@withContext
        dir.mkdirs()
        // Writing to a separate part file leaves the current image intact until it is verified and
        // written.
        val part = File(dir, "splash.img.part")
        val request = Request.Builder().url(SourceAddress.serverEndpoint(server, "/splash.img"))
            .header("User-Agent", PlaylistRepository.USER_AGENT).build()
        Http.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val bytes = checkNotNull(response.body).bytes()
            if (bytes.size > MAX_IMAGE_BYTES || sha256(bytes) != wanted) {
                // Refusing keeps the stored image untouched.
                throw IOException("image does not match")
            }
            part.writeBytes(bytes)
        }
        // A rename onto an existing file can fail, so the old image is deleted and the rename
        // retried.
        if (!part.renameTo(imageFile)) {
            imageFile.delete()
            if (!part.renameTo(imageFile)) throw IOException("cannot store the image")
        }
        // The config and its hash are written only after the image is in place.
        writeConfig(remote)
    }

    private fun writeConfig(remote: Remote) {
        dir.mkdirs()
        configFile.writeText(
            JSONObject().put("seconds", remote.seconds).put("skipAfter", remote.skipAfter)
                .put("sha256", remote.sha256).toString(),
        )
    }

    /**
     * The output is lowercase hex, so the comparison with the server's hash is case-sensitive.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val MAX_SECONDS = 30
        const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
    }
}
