package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** 드래그 상태 초기화: 드래그 인덱스/오프셋 리셋 */
internal class ClearDragState(
    private val draggingItemIndexState: MutableState<Int?>,
    private val draggingItemOffsetState: MutableFloatState
) : () -> Unit {
    /**
     * Clears the same index and offset that a finished drop clears, but saves nothing and leaves
     * the queue unchanged.
     */
    override fun invoke() {
        draggingItemIndexState.value = null
        draggingItemOffsetState.floatValue = 0f
    }
}
