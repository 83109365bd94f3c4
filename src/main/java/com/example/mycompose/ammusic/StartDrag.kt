/*
 * The index is looked up by id in the list as it is when the drag begins, not fixed when the
 * handler was made, so it follows any earlier reordering.
 */
package com.example.mycompose.ammusic

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Drag start: finds the song's position in the current list, sets the drag state, then vibrates. */
internal class StartDrag(
    private val currentDisplayListState: State<List<SongItem>>,
    private val song: SongItem,
    private val draggingItemIndexState: MutableState<Int?>,
    private val draggingItemOffsetState: MutableFloatState,
    private val context: Context,
    private val hapticEnabled: Boolean
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val currentList = currentDisplayListState.value
        val idx = currentList.indexOfFirst { it.id == song.id }
        // If the song is no longer in the list, no drag starts and no vibration plays.
        if (idx != -1) {
            draggingItemIndexState.value = idx
            // The offset restarts at zero so the drag is measured from this touch; the Offset
            // argument itself is not read.
            draggingItemOffsetState.floatValue = 0f
            HapticHelper.playClick(context, hapticEnabled)
        }
    }
}
