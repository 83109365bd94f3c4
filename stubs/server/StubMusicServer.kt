// A stand-in for the real music, Kuwo, update and notice servers, for tests and the start runner
// here. It answers every call the app makes from stubs/catalogue.json, and generates the audio
// tones, cover images and MV stream its answers point at. Point the app at it with the system
// property ammusic.server set to baseUrl.
package stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

// Catalogue shapes. Every parameter has a default, so Kotlin emits a no-arg constructor and Gson
// keeps the defaults for keys the file leaves out.
private class Lyric(val lrc: List<String>? = null, val yrc: List<String>? = null, val trans: List<String>? = null)

private class Song(
    val id: Long = 0, val mid: String = "", val song: String = "", val singer: String = "",
    val album: String = "", val vid: String = "", val lyric: Lyric? = null
)

private class PlaylistRule(val id: String = "", val title: String = "", val size: Int = 0, val idBase: Long = 0)

private class MvQuality(val name: String = "", val fileSize: Long = 0)

private class Mv(val vid: String = "", val name: String = "", val singer: String = "", val qualities: List<MvQuality> = emptyList())

private class Update(val version: String = "", val force: Boolean = false, val path: String = "", val content: String = "")

private class Catalogue(
    val tencent: List<Song> = emptyList(), val netease: List<Song> = emptyList(), val kuwo: List<Song> = emptyList(),
    val playlists: List<PlaylistRule> = emptyList(), val mvs: List<Mv> = emptyList(),
    val update: Update = Update(), val notice: Map<String, Any?> = emptyMap()
)

private class Reply(val status: Int, val type: String, val body: ByteArray)

class StubMusicServer(private val catalogueFile: File = File("stubs/catalogue.json")) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val log = mutableListOf<String>()
    private lateinit var catalogue: Catalogue
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    // The MV segments do not depend on the vid or quality, so they are built once.
    private val segments: List<ByteArray> by lazy { mpegTs(SEGMENTS, FRAMES_PER_SEGMENT) }

    /** "path?query" (decoded) of every request so far, oldest first; a copy, safe to read while serving. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    /** While set, playlist pages are answered only once it opens, as on a slow network. */
    @Volatile var playlistGate: CountDownLatch? = null

    /** "http://127.0.0.1:PORT/" once started. */
    val baseUrl: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server!!.address.port}/"

    /** Reads the catalogue and serves on the loopback interface only; port 0 picks a free port. */
    fun start(port: Int = 0): StubMusicServer {
        catalogue = catalogueFile.reader(Charsets.UTF_8).use { gson.fromJson(it, Catalogue::class.java) }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // A pool, so a player streaming audio never holds up the API calls made meanwhile.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-music").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                val reply = serve(exchange)
                exchange.responseHeaders.add("Content-Type", reply.type)
                exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    private fun serve(exchange: HttpExchange): Reply {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        synchronized(log) { log.add(uri.path + (uri.rawQuery?.let { "?" + URLDecoder.decode(it, "UTF-8") } ?: "")) }
        fun int(name: String, default: Int) = query[name]?.toIntOrNull() ?: default
        val path = uri.path.trim('/')
        if (path == "v2/music/tencent/dissinfo") playlistGate?.await()
        val parts = path.split('/')
        return when {
            path == "v2/music/tencent/search/song" ->
                json(envelope(search(catalogue.tencent, query["word"]).page(int("num", 50), int("page", 1)).map { tencentItem(it, null) }))
            path == "v2/music/tencent/geturl" ->
                json(envelope(tencentSongs().find { it.id.toString() == query["id"] }?.let { tencentItem(it, audio("tencent", it.id, query["quality"])) }))
            // The app asks this endpoint for Kuwo lyrics too, by the numeric rid.
            path == "v2/music/tencent/lyric" -> json(envelope(lyric((tencentSongs() + catalogue.kuwo).find { it.id.toString() == query["id"] })))
            path == "v2/music/netease/lyric" -> json(envelope(lyric(catalogue.netease.find { it.id.toString() == query["id"] })))
            // One path for two calls: a word means search, an id means the song's address.
            path == "v2/music/netease" && query["id"] != null ->
                json(envelope(catalogue.netease.find { it.id.toString() == query["id"] }?.let { neteaseItem(it) + mapOf("url" to audio("netease", it.id, query["quality"]), "quality" to query["quality"]) }))
            path == "v2/music/netease" ->
                json(envelope(search(catalogue.netease, query["word"]).page(int("num", 10), int("page", 1)).map { neteaseItem(it) }))
            path == "v2/music/tencent/dissinfo" -> json(envelope(catalogue.playlists.find { it.id == query["id"] }?.let { rule ->
                mapOf("info" to mapOf("title" to rule.title), "list" to playlistSongs(rule).page(int("num", 60), int("page", 1)).map { tencentItem(it, null) })
            }))
            path == "v2/music/tencent/mv" -> json(envelope(catalogue.mvs.find { it.vid == query["vid"] }?.let { mv ->
                mapOf(
                    "info" to mapOf("vid" to mv.vid, "name" to mv.name, "singer" to mv.singer),
                    "urls" to mv.qualities.map { mapOf("url" to "${baseUrl}mv/${mv.vid}/${it.name}.m3u8", "fileSize" to it.fileSize) }
                )
            }))
            path == "api/Kuwo" -> kuwo(search(catalogue.kuwo, query["msg"]), query, int("page", 1), int("limit", 10), query["n"]?.toIntOrNull())
            path == "update/check" -> catalogue.update.let {
                json(mapOf("version" to it.version, "force" to it.force, "url" to baseUrl + it.path, "content" to it.content))
            }
            path == "notice" -> json(catalogue.notice)
            parts.size == 3 && parts[0] == "audio" -> Reply(200, "audio/wav", wav(parts[2].substringBefore('.')))
            parts.size == 3 && parts[0] == "cover" -> Reply(200, "image/png", png(parts[1] + "/" + parts[2]))
            parts.size == 3 && parts[0] == "mv" && mvQuality(parts[1], parts[2].removeSuffix(".m3u8")) ->
                Reply(200, "application/vnd.apple.mpegurl", playlist(parts[1], parts[2].removeSuffix(".m3u8")).toByteArray())
            parts.size == 4 && parts[0] == "mv" && mvQuality(parts[1], parts[2]) &&
                parts[3].removeSuffix(".ts").toIntOrNull() in segments.indices ->
                Reply(200, "video/mp2t", segments[parts[3].removeSuffix(".ts").toInt()])
            else -> Reply(404, "text/plain; charset=utf-8", "not found".toByteArray())
        }
    }

    private fun json(body: Any?) = Reply(200, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    // Unknown ids answer code 404 with no data, which the app reads as "nothing found".
    private fun envelope(data: Any?) =
        mapOf("code" to if (data == null) 404 else 200, "message" to if (data == null) "not found" else "success", "data" to data)

    private fun search(songs: List<Song>, word: String?): List<Song> {
        val w = word?.trim().orEmpty()
        return if (w.isEmpty()) emptyList() else songs.filter { it.song.contains(w, true) || it.singer.contains(w, true) }
    }

    private fun <T> List<T>.page(size: Int, page: Int) = drop((page.coerceAtLeast(1) - 1) * size.coerceAtLeast(0)).take(size.coerceAtLeast(0))

    // A playlist is a rule, not a list: its entries cycle over the Tencent songs with ids of their own.
    private fun playlistSongs(rule: PlaylistRule) = List(rule.size) { i ->
        val base = catalogue.tencent[i % catalogue.tencent.size]
        Song(rule.idBase + i, base.mid + "_" + (i + 1), base.song + " #" + (i + 1), base.singer, base.album, base.vid, base.lyric)
    }

    private fun tencentSongs() = catalogue.tencent + catalogue.playlists.flatMap { playlistSongs(it) }

    private fun cover(source: String, id: Long) = "${baseUrl}cover/$source/$id.png"

    private fun audio(source: String, id: Long, quality: String?) = "${baseUrl}audio/$source/$id.wav?q=$quality"

    private fun tencentItem(s: Song, url: String?) = mapOf(
        "id" to s.id, "mid" to s.mid, "song" to s.song, "singer" to s.singer, "album" to s.album,
        "cover" to cover("tencent", s.id), "vid" to s.vid, "url" to url
    )

    private fun neteaseItem(s: Song) = mapOf("id" to s.id, "song" to s.song, "singer" to s.singer, "album" to s.album, "cover" to cover("netease", s.id))

    private fun lyric(s: Song?): Map<String, String>? = s?.let {
        listOf("lrc" to it.lyric?.lrc, "yrc" to it.lyric?.yrc, "trans" to it.lyric?.trans)
            .mapNotNull { (key, lines) -> lines?.let { key to lines.joinToString("\n") } }.toMap()
    }

    // Search when there is no n; otherwise the n-th match, n counted from 1 across all pages as the
    // app computes it, with an address carrying the bitrate code br.
    private fun kuwo(found: List<Song>, query: Map<String, String>, page: Int, limit: Int, n: Int?): Reply {
        fun item(s: Song) = mapOf(
            "song" to s.song, "singer" to s.singer, "picture" to cover("kuwo", s.id), "rid" to s.id.toString(), "album" to s.album, "time" to 2
        )
        if (n == null) return json(mapOf("code" to 200, "message" to "success", "data" to found.page(limit, page).map { item(it) }))
        val song = found.getOrNull(n - 1)
            ?: return json(mapOf("code" to 404, "message" to "not found"))
        val br = query["br"]
        val bitrate = when (br) { "1" -> 2000; "2" -> 320; else -> 128 }
        return json(mapOf("code" to 200, "message" to "success", "data" to item(song) + mapOf(
            "url" to audio("kuwo", song.id, br), "format" to "wav", "bitrate" to bitrate, "level" to br
        )))
    }

    private fun mvQuality(vid: String, quality: String) = catalogue.mvs.any { mv -> mv.vid == vid && mv.qualities.any { it.name == quality } }

    private fun playlist(vid: String, quality: String) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n")
        val seconds = FRAMES_PER_SEGMENT * 1152 / 48000.0
        segments.indices.forEach { append("#EXTINF:%.3f,\n%smv/%s/%s/%d.ts\n".format(java.util.Locale.ROOT, seconds, baseUrl, vid, quality, it)) }
        append("#EXT-X-ENDLIST\n")
    }

    private companion object {
        const val SEGMENTS = 2
        const val FRAMES_PER_SEGMENT = 42
    }
}

// ~2 s sine tone, PCM 16-bit mono 8 kHz; the pitch follows the id so songs sound different.
private fun wav(id: String): ByteArray {
    val rate = 8000
    val samples = rate * 2
    val freq = 220.0 + Math.floorMod(id.hashCode(), 24) * 20
    val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    repeat(samples) { buf.putShort((sin(2 * PI * freq * it / rate) * 8000).toInt().toShort()) }
    return buf.array()
}

// A plain square whose colour follows the id.
private fun png(id: String): ByteArray {
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val rgb = Color.HSBtoRGB(Math.floorMod(id.hashCode(), 360) / 360f, 0.55f, 0.85f)
    for (x in 0 until 256) for (y in 0 until 256) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

// CRC-32/MPEG-2 over PSI sections: polynomial 0x04C11DB7, no reflection, no final xor.
private fun crc32Mpeg(data: ByteArray): Int {
    var crc = -1
    for (b in data) {
        crc = crc xor ((b.toInt() and 0xFF) shl 24)
        repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
    }
    return crc
}

// MPEG-TS segments of one audio track: each starts with a PAT and a PMT, then one PES per silent
// MPEG-1 Layer III frame (48 kHz mono 128 kbps, 384 bytes, 1152 samples). The frames are silent
// because all-zero side information decodes to zero samples. Continuity counters and timestamps
// run on across segments, as in a real stream.
private fun mpegTs(segmentCount: Int, framesPerSegment: Int): List<ByteArray> {
    val counters = IntArray(0x2000)
    val frame = ByteArray(384).also { bytes(0xFF, 0xFB, 0x94, 0xC0).copyInto(it) }
    fun section(tableId: Int, body: ByteArray): ByteArray {
        val length = body.size + 4
        val table = bytes(tableId, 0xB0 or (length shr 8), length and 0xFF) + body
        val crc = crc32Mpeg(table)
        val payload = byteArrayOf(0) + table + bytes(crc ushr 24, crc ushr 16, crc ushr 8, crc)
        return payload + ByteArray(184 - payload.size) { -1 }
    }
    val pat = section(0x00, bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00))
    val pmt = section(0x02, bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00, 0x03, 0xE1, 0x00, 0xF0, 0x00))
    return List(segmentCount) { segment ->
        val out = ByteArrayOutputStream()
        // Splits data into 188-byte packets; a short last packet is filled by adaptation-field stuffing.
        fun packets(pid: Int, data: ByteArray) {
            var pos = 0
            while (pos < data.size) {
                val n = minOf(184, data.size - pos)
                out.write(bytes(0x47, (if (pos == 0) 0x40 else 0) or (pid shr 8), pid and 0xFF, (if (n < 184) 0x30 else 0x10) or (counters[pid]++ and 0x0F)))
                if (n < 184) {
                    out.write(183 - n)
                    if (n < 183) out.write(byteArrayOf(0) + ByteArray(182 - n) { -1 })
                }
                out.write(data, pos, n)
                pos += n
            }
        }
        packets(0x0000, pat)
        packets(0x1000, pmt)
        repeat(framesPerSegment) { f ->
            val pts = 126000L + (segment * framesPerSegment + f) * 2160L
            val pes = bytes(
                0x00, 0x00, 0x01, 0xC0, (8 + frame.size) shr 8, (8 + frame.size) and 0xFF, 0x80, 0x80, 0x05,
                (0x21 or ((pts shr 29) and 0x0E).toInt()), ((pts shr 22) and 0xFF).toInt(), (((pts shr 14) and 0xFE) or 1).toInt(),
                ((pts shr 7) and 0xFF).toInt(), (((pts shl 1) and 0xFE) or 1).toInt()
            ) + frame
            packets(0x0100, pes)
        }
        out.toByteArray()
    }
}

/** Runs the stand-in on the port in args[0] (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = StubMusicServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in music server at ${server.baseUrl}")
    Thread.currentThread().join()
}
