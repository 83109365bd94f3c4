package com.example.mycompose.ammusic

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tracks whether the user is dragging the lyric list, so auto-scroll can step aside meanwhile.
 */
internal class LyricsDragCollector(
    private val isDragged: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    /**
     * Start sets the flag, and Stop or Cancel clears it. Any other interaction, such as a press,
     * leaves the flag as it is.
     */
    override suspend fun emit(value: Interaction) {
        when (value) {
            is DragInteraction.Start -> isDragged.value = true
            is DragInteraction.Stop, is DragInteraction.Cancel -> isDragged.value = false
        }
    }
}
