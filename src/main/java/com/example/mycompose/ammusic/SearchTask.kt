/*
 * Starts a fresh search. It sets the searching flag, resets paging to page 1 with more pages
 * assumed, and fetches the first page on the IO dispatcher into songList. The flag is cleared in
 * finally, so it also drops when the fetch fails.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SearchTask(
    private val isSearching: MutableState<Boolean>,
    private val searchPage: MutableIntState,
    private val hasMoreSearch: MutableState<Boolean>,
    private val apiRepo: ApiRepository,
    private val query: String,
    private val currentSource: MutableState<MusicSource>,
    private val songList: MutableState<List<SongItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isSearching.value = true
        searchPage.intValue = 1
        hasMoreSearch.value = true

        try {
            val list = withContext(
                Dispatchers.IO,
                FetchFirstSearchPage(apiRepo, query, currentSource)
            )
            songList.value = list
        } catch (e: Exception) {
            // On failure the previous songList stays in place, and the error is only printed.
            e.printStackTrace()
        } finally {
            isSearching.value = false
        }
    }
}
