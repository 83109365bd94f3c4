/*
 * Long-press handler over the shared multi-select state.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState

/** Enters multi-select mode and selects the song. */
internal class SongRowLongPress(
    private val song: SongItem,
    private val multiSelectModeState: MutableState<Boolean>,
    private val selectedSongsState: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // Entering the mode replaces any leftover selection with this song alone. Inside the mode
        // the id is added, and adding an id that is already selected leaves the set as it was.
        if (!multiSelectModeState.value) {
            multiSelectModeState.value = true
            selectedSongsState.value = setOf(song.id)
        } else {
            selectedSongsState.value = selectedSongsState.value + song.id
        }
    }
}
