/*
 * Tap counterpart of the drag handler: a single tap sets the value from its vertical position,
 * with no consuming step.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VerticalSliderTapHandler(
    private val onValueChange: (Float) -> Unit,
    private val range: ClosedFloatingPointRange<Float>,
    private val rangeSize: Float
) : PointerInputEventHandler {

    private fun PointerInputScope.updateValue(offset: Offset) {
        // Uses the same mapping: start 10 with rangeSize 10 on a height of 100, a tap at y = 30
        // gives 10 + 0.7 × 10 = 17.
        val newValue = range.start +
                (1f - (offset.y / size.height).coerceIn(0f, 1f)) * rangeSize
        onValueChange(newValue)
    }

    override suspend fun PointerInputScope.invoke() = detectTapGestures { offset ->
        updateValue(offset)
    }
}
