/*
 * Fetches a local song's lyrics text by its url; the url must not be null.
 */
package com.example.mycompose.ammusic

import kotlinx.coroutines.CoroutineScope

/**
 * 加载本地歌曲的歌词 lrc 文本
 */
internal class ReadLocalLyrics(
    private val song: SongItem
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return LocalMusicManager.getLyrics(song.url!!)
    }
}
