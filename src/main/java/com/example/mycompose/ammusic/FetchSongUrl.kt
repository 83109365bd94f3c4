/*
 * Suspend block that asks the repository for the song with its playable address and returns the
 * result, which may be null.
 */
package com.example.mycompose.ammusic

import kotlinx.coroutines.CoroutineScope

internal class FetchSongUrl(
    private val apiRepo: ApiRepository,
    private val song: SongItem,
) : suspend (CoroutineScope) -> SongItem? {

    override suspend fun invoke(scope: CoroutineScope): SongItem? {
        return apiRepo.getSongUrl(song)
    }
}
