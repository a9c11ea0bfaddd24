package com.dorremex.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * App updates offered by the source server (GET /update.json), installed through a
 * PackageInstaller session whose result goes to [InstallResultReceiver].
 */
object Updater {
    class Offer(val versionCode: Int, val versionName: String, val apkUrl: String)

    /** The server's offer when it is newer than this build; null otherwise. */
    suspend fun check(server: String): Offer? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(SourceAddress.serverEndpoint(server, "/update.json"))
            .header("User-Agent", PlaylistRepository.USER_AGENT).build()
        Http.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val json = JSONObject(checkNotNull(response.body).string())
            // The APK's address may be relative to update.json.
            val apk = response.request.url.resolve(json.getString("url"))
                ?: throw IOException("bad APK address")
            Offer(json.getInt("versionCode"), json.optString("versionName"), apk.toString())
                .takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        }
    }

    /** Downloads the APK into a new session and commits it. */
    suspend fun install(context: Context, offer: Offer) = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            try {
                val request = Request.Builder().url(offer.apkUrl).header("User-Agent", PlaylistRepository.USER_AGENT).build()
                Http.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    session.openWrite("update.apk", 0, -1).use { out ->
                        checkNotNull(response.body).byteStream().copyTo(out)
                        session.fsync(out)
                    }
                }
            } catch (e: IOException) {
                session.abandon()
                throw e
            }
            // The installer adds the status to this intent, so it must stay mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val status = Intent(context, InstallResultReceiver::class.java)
            session.commit(PendingIntent.getBroadcast(context, id, status, flags).intentSender)
        }
    }
}
