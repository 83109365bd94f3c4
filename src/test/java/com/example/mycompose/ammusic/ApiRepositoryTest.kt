/*
 * Robolectric tests that run ApiRepository against StubMusicServer and check both the parsed
 * answers and the exact request paths the server logged. Each test gets a fresh server and
 * repository through connect, and a test may call connect again with its own catalogue. Every
 * server started is stopped after the test, and the server property is cleared.
 */
package com.example.mycompose.ammusic

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubMusicServer

@RunWith(RobolectricTestRunner::class)
class ApiRepositoryTest {
    /**
     * Holds every server started in a test, since connect can run more than once and server keeps
     * only the latest.
     */
    private val servers = mutableListOf<StubMusicServer>()
    private lateinit var server: StubMusicServer
    private lateinit var repo: ApiRepository

    // The repository reads the server address when it is built.
    private fun connect(catalogue: File = File("stubs/catalogue.json")) {
        server = StubMusicServer(catalogue).start().also { servers += it }
        System.setProperty("ammusic.server", server.baseUrl)
        repo = ApiRepository()
    }

    /**
     * Runs one suspending repository call to completion on the test thread.
     */
    private fun <T> call(block: suspend ApiRepository.() -> T): T = runBlocking { repo.block() }

    @Before fun start() = connect()

    @After
    fun stop() {
        servers.forEach { it.stop() }
        System.clearProperty("ammusic.server")
    }

    @Test
    fun lyricsGoToTheEndpointOfTheSongsSourceAndUnknownSourcesToQq() {
        val netease = SongItem(2001, "2001", "山间小路", "陈默", source = MusicSource.NETEASE.value)
        val unknown = SongItem(1002, "001StubTq1002", "Midnight Train", source = "other")
        // A source the repository does not know is resolved as tencent, and the answer reports
        // tencent as its source.
        val qq = call { getSongUrl(unknown) }!!
        assertTrue(qq.url!!.endsWith("audio/tencent/1002.wav?q=14"))
        assertEquals(MusicSource.TENCENT.value, qq.source)
        assertTrue(call { getLyricData(netease) }!!.lrc!!.contains("山间的小路弯弯"))
        assertTrue(call { getLyricData(unknown) }!!.lrc!!.contains("The midnight train is calling"))
        // Checks the routing: the netease song uses the netease lyric path, and the unknown one
        // uses the tencent path with its numeric id.
        assertTrue(server.requests.containsAll(listOf("/v2/music/netease/lyric?id=2001", "/v2/music/tencent/lyric?id=1002")))
    }

    @Test
    fun kuwoAsksForTheSearchPositionWithTheBitrateOfTheQuality() {
        val found = call { searchSongs("王一", 1, MusicSource.KUWO) }
        assertEquals(listOf("老街" to 1, "远方的灯" to 2), found.map { it.song to it.kuwoIndex })
        val second = call { getSongUrl(found[1], 8) }!!
        assertEquals(found[1].id to "远方的灯", second.id to second.song)
        assertTrue(second.url!!.endsWith("audio/kuwo/3003.wav?q=2"))
        // Quality 8 sends br=2, while the search word and position come from the found song.
        assertEquals("/api/Kuwo?msg=王一&page=1&n=2&br=2", server.requests.last())

        // Expected br for each quality: null, 6 and 15 give 3; 7 and 10 give 2; 11 and 14 give 1.
        mapOf(null to 3, 6 to 3, 7 to 2, 10 to 2, 11 to 1, 14 to 1, 15 to 3).forEach { (quality, br) ->
            call { getSongUrl(found[0], quality) }
            assertTrue("$quality", server.requests.last().endsWith("&br=$br"))
        }
        // The position is kuwoIndex, else a numeric mid raised to at least 1, else 1; a blank
        // query falls back to the title.
        val bare = SongItem(3003, "2", "远方的灯", "王一", source = MusicSource.KUWO.value, kuwoQuery = " ")
        mapOf(
            bare.copy(mid = "1", kuwoIndex = 2, kuwoQuery = "王一") to "msg=王一&page=1&n=2",
            bare to "msg=远方的灯&page=1&n=2", bare.copy(mid = "-3") to "n=1&", bare.copy(mid = "x") to "n=1&"
        ).forEach { (song, asked) ->
            call { getSongUrl(song) }
            assertTrue(asked, server.requests.last().contains(asked))
        }
    }

    @Test
    fun kuwoFillsBlankFieldsOfTheAnswerFromTheSong() {
        val catalogue = File.createTempFile("kuwo", ".json").apply {
            deleteOnExit()
            // The stub's only answer has an empty song name, so the title has to come from the
            // requested song.
            writeText("""{"kuwo": [{"id": 3009, "song": "", "singer": "王一"}]}""")
        }
        connect(catalogue)
        val song = SongItem(77, "1", "夜曲", "王一", source = MusicSource.KUWO.value, kuwoQuery = "王一", kuwoIndex = 1)
        val resolved = call { getSongUrl(song) }!!
        // The id and mid also come from the request rather than the stub's 3009, while the stub
        // URL still uses 3009. With no quality given, br 3 appears as q=3 in the URL.
        assertEquals(listOf(77L, "1", "夜曲", "王一"), listOf(resolved.id, resolved.mid, resolved.song, resolved.singer))
        assertTrue(resolved.url!!.endsWith("audio/kuwo/3009.wav?q=3"))
    }
}
