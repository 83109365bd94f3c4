package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class HoldUserInteraction(
    private val isDragged: MutableState<Boolean>,
    private val isUserInteracting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Dragging sets the flag at once. Release clears it only after the delay, so a new drag can
     * cut in first.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (isDragged.value) {
            isUserInteracting.value = true
            return
        }
        // Keep the interaction flag set for a short while after dragging stops
        delay(2500)
        // This line is reached only if the 2500 ms delay finishes. Cancelling the coroutine during
        // the delay leaves the flag true.
        isUserInteracting.value = false
    }
}
