/*
 * Suspend block that passes the song to the repository and returns its lyric data, which may be
 * null.
 */
package com.example.mycompose.ammusic

import kotlinx.coroutines.CoroutineScope

/**
 * 加载歌曲的 LyricData
 */
internal class FetchLyricData(
    private val apiRepo: ApiRepository,
    private val song: SongItem
) : suspend (CoroutineScope) -> LyricData? {
    override suspend fun invoke(scope: CoroutineScope): LyricData? {
        return apiRepo.getLyricData(song)
    }
}
