/*
 * Suspend block that fetches page 1 of results for the query from the source selected when the
 * block runs, not when it was built.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FetchFirstSearchPage(
    private val apiRepo: ApiRepository,
    private val query: String,
    private val currentSource: MutableState<MusicSource>
) : suspend (CoroutineScope) -> List<SongItem> {

    override suspend fun invoke(scope: CoroutineScope): List<SongItem> = apiRepo.searchSongs(query, 1, currentSource.value)
}
