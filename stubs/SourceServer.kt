// Stand-in (stubs/): the app's source server, which can't be had here. Serves what the app calls.
package com.dorremex.app.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONObject

/**
 * Devices pair by POST /api/device/hello: a new one waits (pending, with a code) until the operator
 * types `approve CODE` or `revoke CODE` on the console; an approved one gets a token, for which
 * /playlist.m3u serves [playlist] (ETag, 304; 401 for an unknown token). Also /splash.json and
 * /splash.img from [splash], /update.json and /update.apk from [apk], stats intake (printed), 404
 * for /servers.json (only the maker can sign one), every other path as a file of [media] with
 * Range support, and the [UdpRelay] for /c/ files.
 */
class SourceServer(
    private val port: Int,
    private val playlist: File,
    private val media: File,
    private val splash: File?,
    private val apk: File?,
    private val apkVersion: Int,
) {
    private class Device(val secret: String, val model: String, val code: String) {
        @Volatile var state = "pending"
        @Volatile var token: String? = null
    }

    private val devices = ConcurrentHashMap<String, Device>()

    fun start(drop: Double) {
        HttpServer.create(InetSocketAddress(port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            executor = Executors.newCachedThreadPool()
            start()
        }
        UdpRelay({ path -> file(path)?.readBytes() }, drop = drop).start()
        println("source server on http://127.0.0.1:$port (UDP relay on 21000-21999)")
    }

    /** `approve CODE` or `revoke CODE`, as typed on the console. */
    fun command(line: String) {
        if (line.isBlank()) return
        val (verb, code) = line.trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1) }
        val device = devices.values.firstOrNull { it.code == code }
        when {
            device == null -> println("no device with code $code")
            verb == "approve" -> {
                device.token = UUID.randomUUID().toString()
                device.state = "active"
                println("approved ${device.model}")
            }
            verb == "revoke" -> {
                device.state = "revoked"
                device.token = null
                println("revoked ${device.model}")
            }
            else -> println("commands: approve CODE, revoke CODE")
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when (path) {
            "/api/device/hello" -> hello(exchange)
            "/playlist.m3u" -> {
                val token = exchange.requestURI.query?.substringAfter("token=", "")
                if (token.isNullOrEmpty() || devices.values.none { it.state == "active" && it.token == token }) {
                    return reply(exchange, 401)
                }
                val bytes = playlist.readBytes()
                val etag = "\"${sha256(bytes).take(16)}\""
                exchange.responseHeaders.add("ETag", etag)
                if (exchange.requestHeaders.getFirst("If-None-Match") == etag) reply(exchange, 304)
                else reply(exchange, 200, bytes)
            }
            "/splash.json" -> splash?.let {
                val json = JSONObject().put("enabled", true).put("seconds", 5).put("skipAfter", 2)
                    .put("sha256", sha256(it.readBytes()))
                reply(exchange, 200, json.toString().toByteArray())
            } ?: reply(exchange, 404)
            "/splash.img" -> splash?.let { reply(exchange, 200, it.readBytes()) } ?: reply(exchange, 404)
            "/api/device/stats" -> {
                println("stats: " + exchange.requestBody.readBytes().decodeToString())
                reply(exchange, 204)
            }
            "/update.json" -> apk?.let {
                val json = JSONObject().put("versionCode", apkVersion).put("versionName", "$apkVersion")
                    .put("url", "/update.apk")
                reply(exchange, 200, json.toString().toByteArray())
            } ?: reply(exchange, 404)
            "/servers.json" -> reply(exchange, 404)
            "/update.apk" -> apk?.let { reply(exchange, 200, it.readBytes()) } ?: reply(exchange, 404)
            else -> file(path)?.let { mediaFile(exchange, it.readBytes()) } ?: reply(exchange, 404)
        }
    }

    private fun hello(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val id = request.getString("device_id")
        val secret = request.getString("secret")
        val device = devices.getOrPut(id) {
            Device(secret, request.optString("model"), "%06d".format(Random.nextInt(1_000_000))).also {
                println("device ${it.model} ($id) asks to pair: type 'approve ${it.code}' or 'revoke ${it.code}'")
            }
        }
        if (device.secret != secret) return reply(exchange, 403)
        val json = JSONObject().put("status", device.state)
        when (device.state) {
            "active" -> json.put("token", device.token)
            "pending" -> json.put("code", device.code)
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        reply(exchange, 200, json.toString().toByteArray())
    }

    private fun mediaFile(exchange: HttpExchange, bytes: ByteArray) {
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
            ?: return reply(exchange, 200, bytes)
        val from = range[0].toInt()
        val to = minOf(range[1].toIntOrNull() ?: Int.MAX_VALUE, bytes.size - 1)
        if (from > to) return reply(exchange, 416)
        exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        reply(exchange, 206, bytes.copyOfRange(from, to + 1))
    }

    /** A file of [media] named by [path], never one outside it. */
    private fun file(path: String): File? =
        File(media, path).canonicalFile.takeIf { it.isFile && it.path.startsWith(media.canonicalPath + File.separator) }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray? = null) {
        exchange.sendResponseHeaders(code, if (body == null) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/**
 * `--playlist FILE --media DIR [--port 8080] [--splash IMAGE] [--apk FILE --apk-version CODE]
 * [--drop SHARE]`, then operator commands on standard input.
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrNull(1).orEmpty() }
    val server = SourceServer(
        port = options["port"]?.toInt() ?: 8080,
        playlist = File(options.getValue("playlist")),
        media = File(options.getValue("media")),
        splash = options["splash"]?.let(::File),
        apk = options["apk"]?.let(::File),
        apkVersion = options["apk-version"]?.toInt() ?: 0,
    )
    server.start(options["drop"]?.toDouble() ?: 0.0)
    while (true) server.command(readLine() ?: break)
    Thread.currentThread().join()
}
