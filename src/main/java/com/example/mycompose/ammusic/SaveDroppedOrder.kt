/*
 * Runs when a drag-to-reorder gesture ends. It resets the drag index and offset, saves the list
 * the current tab shows through DataManager, and makes that list the playback queue when it holds
 * the playing song. It saves whatever the state holders contain at that moment, so the reordered
 * list must already be in them before this is called.
 */
package com.example.mycompose.ammusic

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Drag end: clears the drag state, saves the new order, and updates the queue when it holds the
 * playing song.
 */
internal class SaveDroppedOrder(
    private val context: Context,
    private val displayList: List<SongItem>,
    private val draggingItemIndexState: MutableState<Int?>,
    private val draggingItemOffsetState: MutableFloatState,
    private val currentTabState: MutableState<MainTab>,
    private val currentPlaylistIdState: MutableState<String>,
    private val favoriteListState: MutableState<List<SongItem>>,
    private val importedPlaylistsState: MutableState<List<ImportedPlaylist>>,
    private val currentSongState: MutableState<SongItem?>,
    private val currentPlaylistState: MutableState<List<SongItem>>,
    private val historyListState: MutableState<List<SongItem>>
) : () -> Unit {
    override fun invoke() {
        // These are cleared first, so the dragged item settles back even if a save below throws.
        draggingItemIndexState.value = null
        draggingItemOffsetState.floatValue = 0f

        // Tabs other than FAVORITES and HISTORY only get the drag state reset, and nothing is
        // saved for them.
        if (currentTabState.value == MainTab.FAVORITES) {
            // The id "favorites" selects the favorites list. Any other id is treated as an
            // imported playlist, and then the whole imported collection is saved.
            if (currentPlaylistIdState.value == "favorites") {
                DataManager.saveFavorites(context, favoriteListState.value)
            } else {
                DataManager.saveImportedPlaylists(context, importedPlaylistsState.value)
            }

            // The queue is replaced only when the playing song, matched by id, is in the reordered
            // list, so playback follows the new order. Otherwise the queue is left as it was.
            if (currentSongState.value != null && displayList.any { it.id == currentSongState.value!!.id }) {
                currentPlaylistState.value = displayList
            }
        } else if (currentTabState.value == MainTab.HISTORY) {
            DataManager.saveHistory(context, historyListState.value)
            if (currentSongState.value != null && historyListState.value.any { it.id == currentSongState.value!!.id }) {
                currentPlaylistState.value = historyListState.value
            }
        }
    }
}
