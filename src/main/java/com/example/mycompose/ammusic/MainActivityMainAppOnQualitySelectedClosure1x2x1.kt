package com.example.mycompose.ammusic

import kotlinx.coroutines.CoroutineScope

internal class MainActivityMainAppOnQualitySelectedClosure1x1x2x1(
    private val performDownload: (SongItem) -> Any,
    private val songWithUrl: SongItem
) : suspend (CoroutineScope) -> Unit {

    /**
     * Invokes the download callback with the resolved song; its return value is discarded.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        performDownload(songWithUrl)
    }
}
