/*
 * Checks AnimoaParser's home lists, keyword search, detail pages and image URL rule. The
 * expectations are tied to the exact catalogue the parser reads during the test run: which ids
 * appear, in what order, and which fields are blank or missing.
 */
package com.brimetix.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnimoaParserTest {

    @Test fun listsCarryPosterUrlAndLatestEpisode() {
        // The fetch runs synchronously on the test thread and returns a finished list.
        val home = AnimoaParser.fetchHome()
        // id 0 and the blank title are skipped; "null" poster text becomes empty.
        assertEquals(listOf("101", "102", "103"), home.map { it.id })
        val first = home[0]
        // A poster path becomes an absolute URL on the image host, the rule imageUrlRules pins
        // down below.
        assertEquals("https://image.animoa.net/uploads/posters/101.jpg", first.posterUrl)
        assertEquals("https://animoa.net/anime/101", first.url)
        assertEquals("3화", first.latestEpisode)
        assertEquals("https://image.animoa.net/uploads/posters/102.jpg", home[1].posterUrl)
        assertEquals("", home[2].posterUrl)
        // A missing latest episode also comes back as an empty string rather than null.
        assertEquals("", home[2].latestEpisode)
        // Each list is compared with its order, so any change in how entries are sorted or
        // filtered fails here.
        assertEquals(listOf("102", "105"), AnimoaParser.fetchFeatured().map { it.id })
        assertEquals(listOf("102", "101", "105"), AnimoaParser.fetchPopular().map { it.id })
        assertEquals(listOf("105", "102"), AnimoaParser.fetchCompleted().map { it.id })
    }

    @Test fun searchEncodesTheKeyword() {
        // A single word matches one title. The two-word keyword only matches if its space is
        // encoded in the request. No match gives an empty list, not null.
        assertEquals(listOf("하늘의 검사"), AnimoaParser.search("하늘").map { it.title })
        assertEquals(listOf("강철 로봇 대전"), AnimoaParser.search("로봇 대전").map { it.title })
        assertEquals(emptyList<Any>(), AnimoaParser.search("없는 제목"))
    }

    @Test fun detailSortsEpisodesAndBuildsWatchUrls() {
        val detail = AnimoaParser.fetchDetail("101")!!
        assertEquals("하늘의 검사", detail.title)
        assertEquals("액션", detail.genres)
        assertEquals("2024", detail.year)
        assertEquals("하늘섬을 지키는 젊은 검사의 이야기.", detail.synopsis)
        // Titles must come back in ascending episode order.
        assertEquals(listOf("1화 출발", "2화", "3화 결전"), detail.episodes.map { it.title })
        // The watch URL is built from the anime id and the episode number.
        assertEquals("https://animoa.net/anime/101/watch/1", detail.episodes[0].videoUrl)
        assertEquals("https://image.animoa.net/uploads/episodes/101-1.jpg", detail.episodes[0].thumbnailUrl)
        // An episode without a thumbnail gets an empty string.
        assertEquals("", detail.episodes[1].thumbnailUrl)
    }

    @Test fun detailFallbacks() {
        // A blank genre falls back to details.genre.
        assertEquals("판타지", AnimoaParser.fetchDetail("102")!!.genres)
        val detective = AnimoaParser.fetchDetail("103")!!
        // Year 0 and "null" synopsis are empty; episode 0 keeps its video_url, one with neither is dropped.
        assertEquals("", detective.year)
        assertEquals("", detective.synopsis)
        // Trace for 103: episode 0 has its own video_url, which is kept as is. Episode 1 has none
        // and gets a built watch URL.
        assertEquals(listOf("https://animoa.net/media/103-0.mp4", "https://animoa.net/anime/103/watch/1"),
            detective.episodes.map { it.videoUrl })
        // A show without usable episodes still yields a detail with an empty list. Only an unknown
        // id yields null.
        assertEquals(emptyList<Any>(), AnimoaParser.fetchDetail("104")!!.episodes)
        assertNull(AnimoaParser.fetchDetail("999"))
    }

    @Test fun imageUrlRules() {
        // Trace: " /a.jpg " is trimmed to "/a.jpg", and that relative path is prefixed with the
        // image host.
        assertEquals("https://image.animoa.net/a.jpg", AnimoaParser.imageUrl(" /a.jpg "))
        assertEquals("http://cdn.example/a.jpg", AnimoaParser.imageUrl("http://cdn.example/a.jpg"))
        // The text "null" counts as missing in upper case here and in lower case in the home data,
        // so both map to "".
        assertEquals("", AnimoaParser.imageUrl("NULL"))
        assertEquals("", AnimoaParser.imageUrl(""))
    }
}
