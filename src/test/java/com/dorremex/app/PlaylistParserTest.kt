/*
 * Checks that PlaylistParser turns M3U and TXT playlist text into PlaylistEntry rows, and that
 * ChannelCatalog.build numbers, keys and groups those rows into channels. Each test parses a
 * literal and compares the entries field by field. It then builds the catalog and checks the
 * channel list, so the parser's values and order feed straight into the numbering asserts.
 */
package com.dorremex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaylistParserTest {
    @Test
    fun m3uAttributesHintsAndNamesMakeNumberedChannels() {
        // The first entry has a comma inside its quoted tvg-name, so the display name must come
        // from the text after the attribute list. The second and third entries have an empty
        // trailing name, so their expected names come from tvg-name and from the URL's last path
        // segment, "film", without the trailing slash.
        val entries = PlaylistParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="news.kr" tvg-name="News, HD" tvg-chno="5" tvg-logo="http://l/n.png" group-title="News",News HD
            #EXTVLCOPT:http-user-agent=Agent/1
            #EXTVLCOPT:http-referrer=http://ref/
            http://h/news.m3u8
            #EXTINF:-1 tvg-name="Sport One",
            #EXTGRP:Sports
            http://h/sport.m3u8
            #EXTINF:-1 tvg-chno="5",
            http://h/film/
            """.trimIndent(),
        )
        // The #EXTVLCOPT lines give the user agent and referrer to the entry they precede and to
        // no other. #EXTGRP gives the group where group-title is absent.
        assertEquals(
            listOf(
                PlaylistEntry("News HD", "News", "news.kr", 5, "http://l/n.png", "http://h/news.m3u8", "Agent/1", "http://ref/"),
                PlaylistEntry("Sport One", "Sports", null, null, null, "http://h/sport.m3u8"),
                PlaylistEntry("film", null, null, 5, null, "http://h/film/"),
            ),
            entries,
        )
        val channels = ChannelCatalog.build(entries).channels
        // News and film both ask for number 5. News keeps it, while Sport One gets 1 and film gets
        // 2, and the list is ordered by number.
        assertEquals(listOf(1, 2, 5), channels.map { it.number })
        // The expected keys show the tvg-id used when present and the name otherwise.
        assertEquals(listOf("Sport One", "film", "news.kr"), channels.map { it.key })
        // An entry with no group lands in DEFAULT_GROUP.
        assertEquals(listOf("Sports", ChannelCatalog.DEFAULT_GROUP, "News"), channels.map { it.group })
    }

    @Test
    fun aSingleRRefererAttributeIsReadAndChannelsSharingATvgIdKeepOwnKeys() {
        // All three entries share tvg-id "news". The attribute is spelled http-referer, with one
        // r, and must still fill referrer.
        val entries = PlaylistParser.parse(
            """
            #EXTINF:-1 tvg-id="news" group-title="News" http-referer="http://ref/",Morning
            http://h/1.m3u8
            #EXTINF:-1 tvg-id="news" group-title="News",Noon
            http://h/2.m3u8
            #EXTINF:-1 tvg-id="news" group-title="News",Night
            http://h/3.m3u8
            """.trimIndent(),
        )
        assertEquals("http://ref/", entries[0].referrer)
        val catalog = ChannelCatalog.build(entries)
        // byKey on each channel's key must return that channel's own name, so a shared tvg-id
        // cannot merge three channels into one key.
        assertEquals(listOf("Morning", "Noon", "Night"), catalog.channels.map { catalog.byKey(it.key)?.name })
    }

    @Test
    fun txtGroupsAfterAByteOrderMarkAndHashSeparatedFailover() {
        // The leading U+FEFF byte order mark must be skipped so the first line still reads as a
        // group header. A "name,#genre#" line sets the group for the lines after it. A '#' between
        // URLs gives one entry per URL, with the same name and group.
        val entries = PlaylistParser.parse("\uFEFFNews,#genre#\nKBS,http://a/1.m3u8#http://b/1.m3u8\nMovies,#genre#\nFilm,http://c/2.m3u8\n")
        assertEquals(
            listOf(
                PlaylistEntry("KBS", "News", null, null, null, "http://a/1.m3u8"),
                PlaylistEntry("KBS", "News", null, null, null, "http://b/1.m3u8"),
                PlaylistEntry("Film", "Movies", null, null, null, "http://c/2.m3u8"),
            ),
            entries,
        )
        // Both KBS entries merge into channel 1, keeping their URLs in playlist order as its
        // streams.
        val kbs = ChannelCatalog.build(entries).byNumber(1)!!
        assertEquals(listOf("http://a/1.m3u8", "http://b/1.m3u8"), kbs.streams.map { it.url })
    }
}
