/*
 * Collects channel-change records, adds network and device details to each, and sends them in
 * batches to the server's stats endpoint. add() stamps each record with the time it was queued and
 * keeps the queue within a size limit. flush() copies the oldest records under the lock, sends
 * them with their age in seconds, and removes only those same objects when the response counts as
 * accepted. The queue is the only shared state, and every access to it synchronizes on the queue
 * itself.
 */
package com.dorremex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private const val CELLULAR_CARRIER_UNKNOWN = ""

/**
 * 换台信号上报器 —— 攒批批量上报。
 *
 * 一次换台 = 一条记录；入队时补上网络类型(ethernet/wifi/cellular)+运营商（仅蜂窝网络）、版本 version、设备型号。
 * [add] 只入队，队列按长度封顶（超限只丢最旧）；[flush] 每次取最早的至多 [MAX_BATCH] 条，
 * 一次性 POST /api/device/stats。HTTP 2xx–4xx（429 除外）即出队，429/5xx 保留整批、下次再试；
 * 网络异常直接抛给调用方，队列不变。
 */
class ZapReporter(private val context: Context) {
    /**
     * at is the elapsedRealtime in milliseconds when the record was queued; flush uses it to
     * compute age_s, and wall-clock changes do not affect it.
     */
    private class Pending(val at: Long, val json: JSONObject)

    private val queue = ArrayDeque<Pending>()

    /**
     * Transports are checked in the order ethernet, wifi, cellular, so a network with several
     * transports reports the first match; a missing service or a thrown error gives "unknown", and
     * no active network gives "none".
     */
    private fun networkType(): String = try {
        val cm = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        when {
            cm == null -> "unknown"
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    } catch (_: Throwable) {
        "unknown"
    }

    private fun carrier(): String = try {
        val tm = ContextCompat.getSystemService(context, TelephonyManager::class.java)
        tm?.networkOperatorName ?: CELLULAR_CARRIER_UNKNOWN
    } catch (_: Throwable) {
        CELLULAR_CARRIER_UNKNOWN
    }

    fun add(record: JSONObject) {
        synchronized(queue) {
            // The caller's JSONObject is changed in place and then queued by reference.
            record.put("net", networkType())
                .put("carrier", if (networkType() == "cellular") carrier() else CELLULAR_CARRIER_UNKNOWN)
                .put("version", BuildConfig.VERSION_NAME)
                .put("model", DeviceClient.deviceModel())
            queue.addLast(Pending(SystemClock.elapsedRealtime(), record))
            // With 100 records already queued, the 101st add evicts the single oldest.
            while (queue.size > MAX_QUEUED) queue.removeFirst()
        }
    }

    suspend fun flush(server: String, token: String) {
        withContext(Dispatchers.IO) {
            // take copies up to 20 of the oldest entries into a new list, so the HTTP call runs
            // without holding the lock.
            val batch = synchronized(queue) { queue.take(MAX_BATCH) }
            if (batch.isEmpty()) return@withContext
            val now = SystemClock.elapsedRealtime()
            val items = JSONArray()
            for (p in batch) {
                // Each record is copied through toString so age_s never lands in the queued
                // object; queued at 5000 ms with now at 17500 ms, age_s is 12 after integer
                // division.
                items.put(JSONObject(p.json.toString()).put("age_s", (now - p.at) / 1000L))
            }
            val body = JSONObject().put("token", token).put("items", items).toString()
                .toRequestBody("application/json".toMediaType())
            val req = SourceAddress.serverEndpoint(server, "/api/device/stats").let { endpoint ->
                Request.Builder()
                    .url(endpoint)
                    .header("User-Agent", PlaylistRepository.USER_AGENT)
                    .post(body).build()
            }
            // use closes the response once the code is read; a code such as 400 drops the batch,
            // while 503 keeps it for the next flush.
            val ok = Http.client.newCall(req).execute().use { it.code }
                .let { code -> code in 200..499 && code != 429 }
            if (ok) {
                synchronized(queue) {
                    // Only the sent records go: add() may have dropped some of them from the
                    // front while the batch was in flight.
                    queue.removeAll { p -> batch.any { it === p } }
                }
            }
        }
    }

    fun hasPending(): Boolean = synchronized(queue) { queue.isNotEmpty() }

    private companion object {
        /**
         * A flush sends at most 20 records, so a full queue of 100 needs five accepted flushes to
         * empty.
         */
        const val MAX_BATCH = 20
        const val MAX_QUEUED = 100
    }
}
