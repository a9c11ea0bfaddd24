package com.dorremex.app

import android.os.Build

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Device identity handshake for the source server (POST /api/device/hello):
 *
 * - "active" → the device's assigned token, if any.
 * - "pending" → a code for the operator to approve.
 * - "revoked" → revoked state.
 * - HTTP 403 → the device identity is wiped and re-registered fresh.
 */
class DeviceClient(private val prefs: Prefs) {

    sealed interface State {
        /** Approved device; [token] is its assigned playlist token, or null if none was sent. */
        data class Active(val token: String?) : State
        data class Pending(val code: String) : State
        data object Revoked : State
    }

    suspend fun hello(server: String, haveToken: Boolean): State = withContext(Dispatchers.IO) {
        // Only one retry is made: a second 403 under the fresh identity throws.
        post(server, haveToken) ?: run {
            // Rejected: forget this identity and register again under a fresh one.
            prefs.resetDeviceIdentity()
            // The fresh identity is reported as holding no token.
            post(server, false) ?: throw IOException("서버가 이 기기를 거부했습니다")
        }
    }

    /** null = HTTP 403. */
    private fun post(server: String, haveToken: Boolean): State? {
        val json = JSONObject()
            .put("device_id", prefs.deviceId)
            .put("secret", prefs.deviceSecret)
            .put("model", deviceModel())
            .put("have_token", haveToken)
            .toString()
        val request = Request.Builder()
            .url(SourceAddress.serverEndpoint(server, "/api/device/hello"))
            .header("User-Agent", PlaylistRepository.USER_AGENT)
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response on every path, including the throws inside.
        return Http.client.newCall(request).execute().use { response ->
            if (response.code == 403) return@use null
            if (!response.isSuccessful) throw IOException("서버 오류 (HTTP ${response.code})")
            // A missing or non-JSON body makes JSONObject throw JSONException rather than
            // IOException.
            val body = JSONObject(response.body?.string().orEmpty())
            when (body.optString("status")) {
                "active" -> State.Active(body.optString("token").takeIf { it.isNotEmpty() })
                "pending" -> State.Pending(body.getString("code"))
                "revoked" -> State.Revoked
                else -> throw IOException("서버 응답을 이해할 수 없습니다")
            }
        }
    }

    companion object {
        /** Human-friendly model label: manufacturer and model, blanks and repeats dropped. */
        fun deviceModel(): String = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .distinct()
            .joinToString(" ")
    }
}
