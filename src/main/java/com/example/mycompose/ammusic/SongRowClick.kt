/*
 * Builds a tap handler over shared Compose state. In multi-select mode it edits the set of
 * selected ids; otherwise it passes the whole displayed list and this row's index to
 * startPlaylist, with false as the third argument.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState

/** Tap on a song row: toggles the selection in multi-select mode, otherwise starts playback. */
internal class SongRowClick(
    private val song: SongItem,
    private val startPlaylist: (List<SongItem>, Int, Boolean) -> Unit,
    private val displayList: List<SongItem>,
    private val index: Int,
    private val multiSelectModeState: MutableState<Boolean>,
    private val selectedSongsState: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        if (multiSelectModeState.value) {
            // A new set is assigned rather than changed in place, so readers of the state see each
            // update.
            selectedSongsState.value = if (selectedSongsState.value.contains(song.id)) {
                selectedSongsState.value - song.id
            } else {
                selectedSongsState.value + song.id
            }
            // Deselecting the last song also leaves multi-select mode: for example, {7} minus 7
            // gives an empty set.
            if (selectedSongsState.value.isEmpty()) multiSelectModeState.value = false
        } else {
            startPlaylist(displayList, index, false)
        }
    }
}
