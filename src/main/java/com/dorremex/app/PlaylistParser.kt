/*
 * Turns playlist text into PlaylistEntry lists, choosing M3U or plain-text parsing by whether any
 * #EXTINF tag appears. The M3U path keeps the latest #EXTINF, #EXTGRP and #EXTVLCOPT values as
 * pending state until a URL line hands them to buildEntry. Any other non-comment line clears that
 * state. The text path reads "name,urls" lines, where a "name,#genre#" line sets the group for the
 * lines after it. In both paths, only http and https URLs become entries.
 */
package com.dorremex.app

/**
 * Tolerant parser for IPTV playlists.
 */
object PlaylistParser {

    fun parse(text: String): List<PlaylistEntry> {
        // Strips a leading byte-order mark so it does not end up as part of the first tag or name.
        val body = text.removePrefix("\uFEFF")
        // The search is case-insensitive and covers the whole text, so a single #EXTINF line
        // anywhere selects M3U parsing.
        return if (body.contains("#EXTINF", ignoreCase = true)) parseM3u(body)
               else parseTxt(body)
    }

    // ---------------- M3U ----------------

    private fun parseM3u(text: String): List<PlaylistEntry> {
        val out = ArrayList<PlaylistEntry>()
        var pendingInfo: String? = null     // raw #EXTINF line
        // These hints apply only to the next URL line and are cleared after it, so metadata never
        // carries over to a later entry.
        var pendingGroup: String? = null
        var pendingUa: String? = null
        var pendingRef: String? = null

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTINF", true) -> {
                    pendingInfo = line
                    // A new item: any per-URL hint that appeared between the
                    // previous item and this #EXTINF should be dropped.
                    pendingGroup = null
                    pendingUa = null
                    pendingRef = null
                }
                line.startsWith("#EXTGRP", true) -> {
                    pendingGroup = line.substringAfter(':').trim().ifEmpty { null }
                }
                line.startsWith("#EXTVLCOPT", true) -> {
                    val kv = line.substringAfter(':')
                    val name = kv.substringBefore('=').trim().lowercase()
                    val valStr = kv.substringAfter('=', "").trim().ifEmpty { null }
                    when (name) {
                        "http-user-agent" -> pendingUa = valStr
                        "http-referrer", "http-referer" -> pendingRef = valStr
                    }
                }
                line.startsWith("#") -> {
                    // #EXTM3U header, #PLAYLIST, comments etc.
                }
                else -> {
                    // A non-URL line, such as a relative path, adds nothing but still ends the
                    // pending item below.
                    if (isPlayableUrl(line)) {
                        out.add(buildEntry(pendingInfo, pendingGroup, line, pendingUa, pendingRef))
                    }
                    pendingInfo = null
                    pendingGroup = null
                    pendingUa = null
                    pendingRef = null
                }
            }
        }
        return out
    }

    private fun buildEntry(
        info: String?,
        extGroup: String?,
        url: String,
        extVlcUa: String?,
        extVlcRef: String?,
    ): PlaylistEntry {
        // A URL with no preceding #EXTINF still becomes an entry, named from its last path
        // segment.
        if (info == null) {
            return PlaylistEntry(
                name = nameFromUrl(url),
                group = extGroup,
                tvgId = null, tvgChno = null, logo = null,
                url = url,
                userAgent = extVlcUa,
                referrer = extVlcRef,
            )
        }
        // info format: "#EXTINF:<duration> <attrs...>,<display name>"
        // The first comma outside quotes separates the attributes from the
        // display name, which may itself hold commas.
        val cut = firstCommaOutsideQuotes(info)
        // Without a comma the whole line counts as attributes, and the name falls back to tvg-name
        // or the URL.
        val attrSeg = if (cut >= 0) info.substring(0, cut) else info
        val nameSeg = if (cut >= 0) info.substring(cut + 1).trim() else ""

        val attrs = LinkedHashMap<String, String>()
        // Only double-quoted values match; keys are lowercased, so TVG-ID and tvg-id are the same
        // key, and a later duplicate overwrites an earlier one.
        for (m in attributeRegex.findAll(attrSeg)) {
            val key = m.groupValues[1].lowercase()
            val value = m.groupValues[2].trim()
            attrs[key] = value
        }

        // For `#EXTINF:-1 tvg-name="A",` the name segment is empty, so the name is "A"; without
        // tvg-name it becomes the URL's last segment.
        val name = nameSeg.ifEmpty { attrs["tvg-name"] ?: "" }.ifEmpty { nameFromUrl(url) }
        // A non-empty group-title wins over #EXTGRP.
        val group = attrs["group-title"]?.takeIf { it.isNotEmpty() } ?: extGroup
        val tvgId = attrs["tvg-id"]?.takeIf { it.isNotEmpty() }
        // Non-numeric values become null, and the takeIf below also drops zero and negative
        // numbers.
        val chno = (attrs["tvg-chno"] ?: attrs["channel-number"])?.toIntOrNull()
        val logo = attrs["tvg-logo"]?.takeIf { it.isNotEmpty() }
        // #EXTVLCOPT values take precedence over the same headers written as #EXTINF attributes.
        val ua = extVlcUa ?: attrs["http-user-agent"]?.takeIf { it.isNotEmpty() }
        val ref = extVlcRef ?: (attrs["http-referrer"] ?: attrs["http-referer"])?.takeIf { it.isNotEmpty() }

        return PlaylistEntry(
            name = name,
            group = group,
            tvgId = tvgId,
            tvgChno = chno?.takeIf { it > 0 },
            logo = logo,
            url = url,
            userAgent = ua,
            referrer = ref,
        )
    }

    /** First index of ',' that is not inside "...". */
    private fun firstCommaOutsideQuotes(line: String): Int {
        var inQuote = false
        for (i in line.indices) {
            val ch = line[i]
            // Each double quote toggles the state, so the comma in "a,b" is skipped; an unbalanced
            // quote hides every later comma.
            if (ch == '"') inQuote = !inQuote
            else if (ch == ',' && !inQuote) return i
        }
        return -1
    }

    private val attributeRegex = Regex("""([\w-]+)\s*=\s*"([^"]*)"""")

    // ---------------- TXT ----------------

    private fun parseTxt(text: String): List<PlaylistEntry> {
        val out = ArrayList<PlaylistEntry>()
        var currentGroup: String? = null
        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue
            val comma = line.indexOf(',')
            // A line with no comma, or one starting with a comma, has no name and is skipped.
            if (comma <= 0) continue
            val name = line.substring(0, comma).trim()
            val rest = line.substring(comma + 1).trim()
            // A "Name,#genre#" line only sets the group for the lines after it, until the next
            // such line.
            if (rest.equals("#genre#", ignoreCase = true)) {
                currentGroup = name.takeIf { it.isNotEmpty() }
                continue
            }
            for (url in rest.split('#').map { it.trim() }) {
                if (name.isNotEmpty() && isPlayableUrl(url))
                    out.add(PlaylistEntry(name, currentGroup, null, null, null, url))
            }
        }
        return out
    }

    // ---------------- helpers ----------------

    private fun isPlayableUrl(line: String): Boolean =
        line.startsWith("http://", true) || line.startsWith("https://", true)

    private fun nameFromUrl(url: String): String =
        url.substringBefore('?').trimEnd('/').substringAfterLast('/').ifEmpty { url }
}
