package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the next page of search results for the current query and source and appends the songs
 * that are not already in the list.
 */
internal class LoadMoreSearchTask(
    private val context: Context,
    private val isLoadingMoreSearchDelegate: MutableState<Boolean>,
    private val searchPageDelegate: MutableIntState,
    private val currentSourceDelegate: MutableState<MusicSource>,
    private val apiRepo: ApiRepository,
    private val searchQueryDelegate: MutableState<String>,
    private val songListDelegate: MutableState<List<SongItem>>,
    private val hasMoreSearchDelegate: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        isLoadingMoreSearchDelegate.value = true
        try {
            val nextPage = searchPageDelegate.intValue + 1
            val query = searchQueryDelegate.value
            val source = currentSourceDelegate.value
            val newSongs = withContext(Dispatchers.IO) {
                apiRepo.searchSongs(query, nextPage, source)
            }

            // Results can repeat across pages, so only unseen ids are appended.
            val existingIds = songListDelegate.value.map { it.id }.toSet()
            val uniqueNewSongs = newSongs.filterNot { it.id in existingIds }

            if (uniqueNewSongs.isNotEmpty()) {
                songListDelegate.value = songListDelegate.value + uniqueNewSongs
                searchPageDelegate.intValue = nextPage
            } else {
                // searchSongs returns an empty list on failure too, so a failed request also ends
                // paging for this query; a new search resets hasMore.
                hasMoreSearchDelegate.value = false
                Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show()
            }
        } finally {
            isLoadingMoreSearchDelegate.value = false
        }
    }
}
