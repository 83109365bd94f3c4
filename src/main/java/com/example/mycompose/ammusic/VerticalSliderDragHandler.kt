/*
 * Pointer handler that turns each drag movement into a slider value. The top edge maps to the end
 * of the range and the bottom edge to its start.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VerticalSliderDragHandler(
    private val onValueChange: (Float) -> Unit,
    private val range: ClosedFloatingPointRange<Float>,
    private val rangeSize: Float
) : PointerInputEventHandler {

    private fun PointerInputScope.updateValue(
        change: PointerInputChange,
        dragAmount: Offset
    ) {
        // Consuming the change keeps parent handlers from also acting on this drag.
        change.consume()
        // Example: range start 0 with rangeSize 1 on a height of 200, y = 50 gives 1 - 0.25 =
        // 0.75. A y outside the bounds is clamped to the nearest edge.
        val newValue = range.start +
                (1f - (change.position.y / size.height).coerceIn(0f, 1f)) * rangeSize
        onValueChange(newValue)
    }

    override suspend fun PointerInputScope.invoke() = detectDragGestures { change, dragAmount ->
        updateValue(change, dragAmount)
    }
}
