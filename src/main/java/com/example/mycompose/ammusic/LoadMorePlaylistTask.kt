/*
 * Fetches the next page of the selected imported playlist and appends its unseen songs, both in
 * memory and in storage through DataManager. The page number is derived from the song count, so it
 * assumes pages of 60 songs. An empty or mostly repeated page marks paging as finished.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadMorePlaylistTask(
    private val context: Context,
    private val isLoadingMorePlaylist: MutableState<Boolean>,
    private val importedPlaylists: MutableState<List<ImportedPlaylist>>,
    private val currentPlaylistId: MutableState<String>,
    private val apiRepo: ApiRepository,
    private val hasMorePlaylist: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        isLoadingMorePlaylist.value = true

        val currentPlaylist = importedPlaylists.value.firstOrNull { it.id == currentPlaylistId.value }
        if (currentPlaylist == null) {
            isLoadingMorePlaylist.value = false
            return
        }

        // Example: 120 songs give page 3, and 130 songs also give page 3, because integer division
        // drops the remainder.
        val nextPage = (currentPlaylist.songs.size / 60) + 1
        val res = withContext(Dispatchers.IO) {
            fetchPlaylistPage(apiRepo, currentPlaylist, nextPage)
        }
        val newSongs = res?.list ?: emptyList()

        val existingIds = currentPlaylist.songs.map { it.id }.toSet()
        val uniqueNewSongs = newSongs.filterNot { it.id in existingIds }

        // More than half of the fetched songs must be unseen. From 60 fetched songs, 31 new ones
        // get appended, while 30 end paging.
        if (newSongs.isNotEmpty() && uniqueNewSongs.size > newSongs.size / 2) {
            // Find the index again, because the playlists, or the one shown, may have changed while
            // the fetch was suspended.
            val playlistIndex = importedPlaylists.value.indexOfFirst { it.id == currentPlaylist.id }
            if (playlistIndex != -1) {
                val updatedPlaylist = currentPlaylist.copy(
                    songs = currentPlaylist.songs + uniqueNewSongs
                )
                val newList = importedPlaylists.value.toMutableList()
                newList[playlistIndex] = updatedPlaylist
                importedPlaylists.value = newList
                // Saves the whole list of imported playlists, not just the one that changed.
                DataManager.saveImportedPlaylists(context, newList)
            }
        } else {
            hasMorePlaylist.value = false
            Toast.makeText(context, "我也是有底线的", Toast.LENGTH_SHORT).show()
        }

        isLoadingMorePlaylist.value = false
    }
}
