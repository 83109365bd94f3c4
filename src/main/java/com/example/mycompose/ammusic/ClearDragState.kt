package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Clears the drag state: resets the dragged index and offset. */
internal class ClearDragState(
    private val draggingItemIndexState: MutableState<Int?>,
    private val draggingItemOffsetState: MutableFloatState
) : () -> Unit {
    /**
     * Clears the same index and offset that a finished drop clears, but saves nothing and leaves
     * the queue unchanged.
     */
    override fun invoke() {
        // A null index means no row is treated as dragged, and an offset of 0f means no row is
        // drawn shifted.
        draggingItemIndexState.value = null
        draggingItemOffsetState.floatValue = 0f
    }
}
