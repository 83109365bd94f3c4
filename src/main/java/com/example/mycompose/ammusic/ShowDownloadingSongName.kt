/*
 * A suspend block that, when run in a coroutine, publishes the pending song's title to the shared
 * downloadingSongName state.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShowDownloadingSongName(
    private val pendingSong: SongItem,
    private val downloadingSongName: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        downloadingSongName.value = pendingSong.song
    }
}
