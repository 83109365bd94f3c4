/*
 * Declares Retrofit suspend endpoints for searching songs, resolving stream URLs, and fetching
 * lyrics, playlists and MV data from two music sources, plus two fetches for update and notice
 * info. Relative paths resolve against the Retrofit instance's base URL. Most calls return a
 * LuoyueResponse envelope whose data field carries the typed result. The two @Url calls instead
 * parse the body directly into their model. Every method must be called from a coroutine.
 */
package com.example.mycompose.ammusic

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface LuoyueApiService {
    @GET("v2/music/tencent/search/song")
    suspend fun searchSongs(
        @Query("word") word: String,
        @Query("num") num: Int = 50,
        @Query("page") page: Int = 1
    ): LuoyueResponse<List<SongItem>>

    @GET("v2/music/tencent/geturl")
    suspend fun getSongUrl(
        @Query("id") id: Long,
        @Query("quality") quality: Int = 11
    ): LuoyueResponse<SongItem>

    @GET("v2/music/tencent/lyric")
    suspend fun getLyric(
        @Query("id") id: Long
    ): LuoyueResponse<Map<String, String>>

    @GET
    suspend fun checkUpdate(
        @Url url: String
    ): UpdateInfo

    @GET
    suspend fun getNotice(
        @Url url: String
    ): NoticeInfo

    @GET("v2/music/tencent/dissinfo")
    suspend fun getPlaylistInfo(
        @Query("id") id: String,
        @Query("num") num: Int = 60,
        @Query("page") page: Int = 1
    ): LuoyueResponse<PlaylistData>

    /**
     * Shares its path with searchNeteaseSongs below; the two differ only by query parameters, id
     * and quality here versus word and paging there.
     */
    @GET("v2/music/netease")
    suspend fun getNeteaseSongUrl(
        @Query("id") id: Long,
        @Query("quality") quality: Int = 9
    ): LuoyueResponse<NeteaseSongData>

    @GET("v2/music/netease")
    suspend fun searchNeteaseSongs(
        @Query("word") word: String,
        @Query("num") num: Int = 10,
        @Query("page") page: Int = 1
    ): LuoyueResponse<List<NeteaseSongData>>

    @GET("v2/music/netease/lyric")
    suspend fun getNeteaseLyric(
        @Query("id") id: Long
    ): LuoyueResponse<Map<String, String>>

    @GET("v2/music/tencent/mv")
    suspend fun getMvData(
        @Query("vid") vid: String,
        @Query("type") type: String = "m3u8"
    ): LuoyueResponse<MvData>
}
