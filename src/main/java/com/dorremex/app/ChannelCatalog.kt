package com.dorremex.app

/**
 * The list of channels presented in the UI: playlist entries grouped by (group-title, name),
 * with the union of stream URLs as a failover chain, sorted by channel number.
 */
class ChannelCatalog private constructor(
    val channels: List<Channel>,
) {
    /**
     * Channels are already sorted by number, so groups appear in the order of their
     * lowest-numbered channel.
     */
    val groups: List<String> = channels.map { it.group }.distinct()
    private val byKey = channels.associateBy { it.key }
    private val byNumber = channels.associateBy { it.number }

    fun byKey(key: String?): Channel? = key?.let { byKey[it] }
    fun byNumber(number: Int): Channel? = byNumber[number]

    val isEmpty get() = channels.isEmpty()

    companion object {
        const val DEFAULT_GROUP = "기타"

        fun build(entries: List<PlaylistEntry>): ChannelCatalog {
            // group-title + name marks one channel; URLs from all its entries become its failover
            // chain. Grouping keeps first-seen order (file order), which numbering relies on below.
            val grouped = LinkedHashMap<Pair<String, String>, MutableList<PlaylistEntry>>()
            for (e in entries) {
                // A missing group and a blank group both fall into DEFAULT_GROUP and so merge into
                // one channel.
                val group = e.group?.takeIf { it.isNotBlank() } ?: DEFAULT_GROUP
                grouped.getOrPut(group to e.name) { mutableListOf() }.add(e)
            }

            // Numbers: honor the tvg-chno carried by the playlist, synthesizing a sequential
            // one — from 1 — for channels without it (or with a duplicate). First-seen order,
            // skipping numbers already taken.
            val taken = HashSet<Int>()
            // All playlist numbers are claimed before any fallback is handed out, so a fallback
            // never takes a number a later channel carries. For tvg-chno values [5, none, 1, 5],
            // the channels get 5, 2, 1 and 3.
            val chno: List<Int?> = grouped.values.map { channelEntries ->
                channelEntries.firstOrNull { it.tvgChno != null }?.tvgChno?.takeIf { taken.add(it) }
            }
            var fallback = 1
            val nextFallback = {
                while (fallback in taken) fallback++
                fallback.also { taken.add(it); fallback++ }
            }

            // Channel key: the M3U tvg-id, falling back to the name. A collision would make
            // byKey() lose one channel, so later occurrences get the group appended, and a number
            // after that while the key is still taken.
            val usedKeys = HashSet<String>()
            return ChannelCatalog(
                grouped.entries.mapIndexed { i, (groupAndTitle, channelEntries) ->
                    val (groupTitle, title) = groupAndTitle
                    val number = chno[i] ?: nextFallback()
                    val baseKey = channelEntries.firstOrNull { it.tvgId != null }?.tvgId ?: title
                    // For three channels with tvg-id "news", the second gets "news@Sports" and the
                    // third "news@Sports#2".
                    val key = if (usedKeys.add(baseKey)) baseKey else {
                        var candidate = "$baseKey@$groupTitle"
                        var n = 1
                        while (!usedKeys.add(candidate)) candidate = "$baseKey@$groupTitle#${++n}"
                        candidate
                    }
                    Channel(
                        key = key,
                        number = number,
                        name = title,
                        group = groupTitle,
                        logo = channelEntries.firstOrNull { it.logo != null }?.logo,
                        streams = channelEntries.distinctBy { it.url }.map {
                            // For a repeated URL, only its first entry's user agent and referrer
                            // are kept.
                            StreamSource(it.url, it.userAgent, it.referrer)
                        },
                    )
                }.sortedBy { it.number },
            )
        }
    }
}
