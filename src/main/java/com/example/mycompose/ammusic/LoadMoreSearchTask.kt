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
    private val isLoadingMoreSearch: MutableState<Boolean>,
    private val searchPage: MutableIntState,
    private val currentSource: MutableState<MusicSource>,
    private val apiRepo: ApiRepository,
    private val searchQuery: MutableState<String>,
    private val songList: MutableState<List<SongItem>>,
    private val hasMoreSearch: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        isLoadingMoreSearch.value = true
        try {
            // The page counter holds the last page that added songs, so the next request is one
            // past it.
            val nextPage = searchPage.intValue + 1
            // The query, page and source are read once before the request, so a single call never
            // mixes two searches.
            val query = searchQuery.value
            val source = currentSource.value
            val newSongs = withContext(Dispatchers.IO) {
                apiRepo.searchSongs(query, nextPage, source)
            }

            // Results can repeat across pages, so only unseen ids are appended.
            val existingIds = songList.value.map { it.id }.toSet()
            val uniqueNewSongs = newSongs.filterNot { it.id in existingIds }

            // Here a page counts only if it adds at least one new song. For example, 20 songs that
            // are all already listed end paging.
            if (uniqueNewSongs.isNotEmpty()) {
                songList.value = songList.value + uniqueNewSongs
                // The counter advances only on success. A page that adds nothing leaves it
                // unchanged.
                searchPage.intValue = nextPage
            } else {
                // searchSongs returns an empty list on failure too, so a failed request also ends
                // paging for this query; a new search resets hasMore.
                hasMoreSearch.value = false
                Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show()
            }
        } finally {
            isLoadingMoreSearch.value = false
        }
    }
}
