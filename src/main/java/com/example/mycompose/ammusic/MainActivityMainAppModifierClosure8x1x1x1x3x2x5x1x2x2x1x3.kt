package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** 드래그 상태 초기화: 드래그 인덱스/오프셋 리셋 */
internal class MainActivityMainAppModifierClosure8x1x1x1x3x2x5x1x2x2x1x3(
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
