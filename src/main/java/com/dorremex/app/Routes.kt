package com.dorremex.app

import android.content.Context
import android.content.SharedPreferences
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject

/**
 * Server pool: a cached, RSA-signed server list followed by the built-in servers.
 */
object Routes {
    private const val EXPONENT = 65537L
    private const val MAX_SERVERS = 8
    private const val KEY_LIST = "servers_json"
    private const val KEY_ISSUED = "servers_issued"

    /** Fixed fallback servers, always appended after any signed list. */
    private val builtIn = normalize(listOf(
        BuildConfig.SERVER_URL,
        BuildConfig.SERVER_URL_FALLBACK,
    ))

    @Volatile private var servers: List<String> = builtIn
    @Volatile private var serverIndex = 0
    private var store: SharedPreferences? = null

    /** Activates any previously cached, still-valid list. */
    fun init(context: Context) {
        if (store == null) {
            store = context.applicationContext.getSharedPreferences("tvlive_routes", Context.MODE_PRIVATE)
            val s = store!!
            s.getString(KEY_LIST, null)?.let { cached ->
                parse(cached)?.let { sl ->
                    if (sl.expires * 1000 > System.currentTimeMillis())
                        servers = normalize(sl.servers + builtIn)
                }
            }
        }
    }

    /** The current server, or "" if none. */
    val server: String get() = servers.getOrElse(serverIndex) { "" }

    fun isBuiltInServer(address: String): Boolean =
        servers.contains(address.trim().trimEnd('/'))

    /** Advances to the next server, wrapping around, when the current one failed. */
    fun serverFailed(server: String) {
        val current = servers
        if (current.size > 1 && server.trim().trimEnd('/') == current.getOrNull(serverIndex))
            serverIndex = (serverIndex + 1) % current.size
    }

    /** Fetches the signed list from [server] and offers it.
     *  False on a non-200 response, an empty body or a rejected list. */
    suspend fun refresh(server: String): Boolean = withContext(Dispatchers.IO) {
        val url = SourceAddress.serverEndpoint(server, "/servers.json")
        val req = Request.Builder().url(url).header("User-Agent", PlaylistRepository.USER_AGENT).build()
        val text = Http.client.newCall(req).execute().use { resp ->
            if (resp.code != 200) null else resp.body?.string()
        } ?: return@withContext false
        offer(text)
    }

    /** Verify a signed list and persist it if newer.  On any failure keeps the
     *  current servers unchanged. */
    fun offer(json: String): Boolean {
        val s = store ?: return false
        val sl = parse(json) ?: return false
        if (sl.expires * 1000 <= System.currentTimeMillis()) return false   // expired
        if (sl.issued <= s.getLong(KEY_ISSUED, 0L)) return false            // replay/older — keep current
        val editor = s.edit()
        editor.putString(KEY_LIST, json)
        editor.putLong(KEY_ISSUED, sl.issued)
        editor.apply()
        servers = normalize(sl.servers + builtIn)
        serverIndex = 0
        return true
    }

    class SignedList(val servers: List<String>, val issued: Long, val expires: Long)

    /** Parse, verify the RSA signature over `payload`, then unpack. null on ANY fault. */
    fun parse(json: String): SignedList? = runCatching {
        val o = JSONObject(json)
        val payload = o.getString("payload")
        val verifier = Signature.getInstance("SHA256withRSA")
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(BigInteger(BuildConfig.SERVERS_KEY, 16), BigInteger.valueOf(EXPONENT)))
        verifier.initVerify(key)
        verifier.update(payload.toByteArray(Charsets.UTF_8))
        val sig = o.getString("signature").decodeBase64()?.toByteArray() ?: return@runCatching null
        if (!verifier.verify(sig)) return@runCatching null

        val p = JSONObject(payload)
        if (p.getInt("version") != 1) return@runCatching null
        val arr = p.getJSONArray("servers")
        val list = (0 until minOf(arr.length(), MAX_SERVERS))
            .map { arr.getString(it) }
            .filter { SourceAddress.isHttp(it) }
        if (list.isEmpty()) return@runCatching null
        SignedList(normalize(list), p.getLong("issued"), p.getLong("expires"))
    }.getOrNull()

    private fun normalize(list: List<String>): List<String> =
        list.map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.distinct()
}
