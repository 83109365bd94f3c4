/*
 * Coroutine body that calls performDownload with the song it was built with and discards the
 * result.
 */
package com.example.mycompose.ammusic

import kotlinx.coroutines.CoroutineScope

internal class StartDownload(
    private val performDownload: (SongItem) -> Any,
    private val songWithUrl: SongItem
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        performDownload(songWithUrl)
    }
}
