/*
 * The removal works on copies. It builds a filtered song list, a copied playlist and a new list of
 * playlists, then both publishes that list to importedPlaylistsState and saves it through
 * DataManager, so the state and the stored copy match.
 */
package com.example.mycompose.ammusic

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Heart of a song row: on the favourites list it calls onToggleFavorite, otherwise it removes the
 * song from the imported playlist shown.
 */
internal class SongRowHeartClick(
    private val onToggleFavorite: (SongItem) -> Unit,
    private val song: SongItem,
    private val context: Context,
    private val currentPlaylistIdState: MutableState<String>,
    private val importedPlaylistsState: MutableState<List<ImportedPlaylist>>
) : () -> Unit {
    override fun invoke() {
        val isFavoritesList = currentPlaylistIdState.value == "favorites"
        if (!isFavoritesList) {
            val playlists = importedPlaylistsState.value
            // If no imported playlist has the current id, nothing changes and onToggleFavorite is
            // not called either.
            val targetIndex = playlists.indexOfFirst { it.id == currentPlaylistIdState.value }
            if (targetIndex != -1) {
                val targetPlaylist = playlists[targetIndex]
                // Filters by id, so every entry with this song's id is removed, not only the
                // first.
                val updatedSongs = targetPlaylist.songs.filterNot { it.id == song.id }
                val updatedPlaylist = targetPlaylist.copy(songs = updatedSongs)
                val newList = playlists.toMutableList().apply { this[targetIndex] = updatedPlaylist }
                importedPlaylistsState.value = newList
                DataManager.saveImportedPlaylists(context, newList)
            }
            return
        }
        onToggleFavorite(song)
    }
}
