/*
 * Wraps two Retrofit clients behind suspend functions that search songs, resolve playable URLs,
 * and fetch lyrics, playlists, MV data, update info and notices, turning every exception into an
 * empty list or null. Search results from the three sources are mapped into SongItem with the
 * source field set, and getSongUrl later branches on that source string, so an item must keep the
 * source its search gave it. Kuwo items also carry the query, page and position needed to request
 * them again, because a Kuwo URL is fetched by repeating the search with an index. Full request
 * URLs are built per call and passed through address, so the override applies to them as well as
 * to the base URLs.
 */
package com.example.mycompose.ammusic

import java.net.URLEncoder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiRepository {
    private val luoyueApi: LuoyueApiService

    private val kuwoApi: KuwoApiService

    /**
     * Both clients are built once, when the repository is constructed, and address is applied to
     * the base URLs here, so the system property has to be set before construction for it to take
     * effect.
     */
    init {
        luoyueApi = Retrofit.Builder()
            .baseUrl(address("https://api.vkeys.cn/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LuoyueApiService::class.java)

        kuwoApi = Retrofit.Builder()
            .baseUrl(address("https://oiapi.net/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(KuwoApiService::class.java)
    }

    // The system property ammusic.server (e.g. "http://127.0.0.1:8080/") swaps the scheme and host
    // of every address for a stand-in server, keeping path and query; unset, addresses stay as is.
    private fun address(url: String): String {
        val server = System.getProperty("ammusic.server") ?: return url
        return server.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/', "")
    }

    private fun NeteaseSongData.toSongItem(): SongItem {
        return SongItem(
            id = id,
            mid = id.toString(),
            song = song,
            singer = singer,
            cover = cover ?: "",
            url = url,
            source = MusicSource.NETEASE.value
        )
    }

    private fun KuwoSongData.toSongItem(): SongItem {
        // A numeric rid such as "12345" becomes 12345. Any other rid falls back to its hashCode,
        // which two different rids can share.
        val stableId = rid.toLongOrNull() ?: rid.hashCode().toLong()
        return SongItem(
            id = stableId,
            mid = rid,
            song = song,
            singer = singer,
            cover = picture ?: "",
            url = url,
            source = MusicSource.KUWO.value
        )
    }

    suspend fun searchSongs(
        query: String,
        page: Int = 1,
        source: MusicSource = MusicSource.TENCENT
    ): List<SongItem> {
        return when (source) {
            MusicSource.TENCENT -> {
                try {
                    val response = luoyueApi.searchSongs(word = query, page = page)
                    val list = response.data ?: emptyList()
                    // Items are re-tagged so that getSongUrl later treats them as Tencent songs.
                    list.map { song ->
                        if (song.source != MusicSource.TENCENT.value) {
                            song.copy(source = MusicSource.TENCENT.value)
                        } else {
                            song
                        }
                    }
                } catch (e: Exception) {
                    emptyList()
                }
            }
            MusicSource.NETEASE -> {
                try {
                    val response = luoyueApi.searchNeteaseSongs(word = query, page = page)
                    val list = response.data ?: emptyList()
                    list.map { it.toSongItem() }
                } catch (e: Exception) {
                    emptyList()
                }
            }
            MusicSource.KUWO -> {
                try {
                    val encodedQuery = URLEncoder.encode(query, "UTF-8")
                    // The full URL is passed for each call instead of relying on the base URL.
                    // limit=10 matches the page size of 10 that is used for baseIndex below.
                    val requestUrl = address("https://oiapi.net/api/Kuwo?msg=$encodedQuery&page=$page&limit=10")
                    val response = kuwoApi.searchKuwoSongs(requestUrl)
                    // Position of each result across pages, used later as the "n" parameter
                    val baseIndex = if (page <= 1) 0 else (page - 1) * 10
                    // On page 3 the first result gets position 21. mid is overwritten with this
                    // position, so it no longer holds the rid.
                    response.data?.mapIndexed { index, song ->
                        song.toSongItem().copy(
                            mid = (baseIndex + index + 1).toString(),
                            kuwoQuery = query,
                            kuwoPage = page,
                            kuwoIndex = baseIndex + index + 1
                        )
                    } ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }
    }

    suspend fun getSongUrl(song: SongItem, quality: Int? = null): SongItem? {
        return if (song.source == MusicSource.NETEASE.value) {
            try {
                val response = luoyueApi.getNeteaseSongUrl(id = song.id, quality = quality ?: 9)
                response.data?.let { data ->
                    data.toSongItem().copy(
                        cover = data.cover ?: song.cover,
                        url = data.url
                    )
                }
            } catch (e: Exception) {
                null
            }
        } else if (song.source == MusicSource.KUWO.value) {
            try {
                // Map quality levels to Kuwo bitrate codes
                val bitrateCode = when (quality ?: 3) {
                    7, 8, 9, 10 -> 2
                    11, 12, 13, 14 -> 1
                    else -> 3
                }
                // If the item has no stored query, the song title is searched instead, and the
                // stored index may then point at a different result.
                val query = song.kuwoQuery?.takeIf { it.isNotBlank() } ?: song.song
                val encodedQuery = URLEncoder.encode(query, "UTF-8")
                // The index is taken from kuwoIndex first, then from mid parsed as a number and
                // raised to at least 1, and finally defaults to 1.
                val index = song.kuwoIndex ?: song.mid.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val page = song.kuwoPage ?: 1
                val requestUrl = address("https://oiapi.net/api/Kuwo?msg=$encodedQuery&page=$page&n=$index&br=$bitrateCode")
                val response = kuwoApi.getKuwoSongUrl(requestUrl)
                // Blank or missing fields in the response are filled from the song that was passed
                // in.
                response.data?.let { data ->
                    val result = data.copy(
                        rid = data.rid.ifBlank { song.id.toString() },
                        song = data.song.ifBlank { song.song },
                        singer = data.singer.ifBlank { song.singer },
                        picture = data.picture ?: song.cover,
                        url = data.url ?: song.url
                    )
                    // The caller's id and mid are kept, so the result matches the search entry it
                    // came from and not the rid of the response.
                    result.toSongItem().copy(
                        id = song.id,
                        mid = song.mid,
                        source = MusicSource.KUWO.value,
                        kuwoQuery = song.kuwoQuery,
                        kuwoPage = song.kuwoPage,
                        kuwoIndex = index
                    )
                }
            } catch (e: Exception) {
                null
            }
        } else {
            try {
                // Every source other than NETEASE or KUWO reaches this branch, including unknown
                // source strings.
                val response = luoyueApi.getSongUrl(id = song.id, quality = quality ?: 14)
                response.data?.copy(source = MusicSource.TENCENT.value)
            } catch (e: Exception) {
                null
            }
        }
    }

    suspend fun getLyricData(song: SongItem): LyricData? {
        return try {
            // Only NetEase has its own lyric endpoint. Kuwo songs go to getLyric with their
            // numeric or hashed id.
            val response = if (song.source == MusicSource.NETEASE.value) {
                luoyueApi.getNeteaseLyric(id = song.id)
            } else {
                luoyueApi.getLyric(id = song.id)
            }
            val data = response.data
            // A response with no data still produces a LyricData whose three fields are all null.
            // Null is returned only when the call throws.
            LyricData(
                lrc = data?.get("lrc"),
                yrc = data?.get("yrc"),
                trans = data?.get("trans")
            )
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getPlaylist(id: String, page: Int = 1): PlaylistData? {
        return try {
            val response = luoyueApi.getPlaylistInfo(id = id, page = page)
            response.data
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getMvData(vid: String): MvData? {
        return try {
            val response = luoyueApi.getMvData(vid = vid)
            response.data
        } catch (e: Exception) {
            null
        }
    }

    suspend fun checkUpdate(): UpdateInfo? {
        return try {
            luoyueApi.checkUpdate(url = address("https://update.music-app.example/update/check"))
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getNotice(): NoticeInfo? {
        return try {
            luoyueApi.getNotice(url = address("https://notice.music-app.example/notice"))
        } catch (e: Exception) {
            null
        }
    }
}
