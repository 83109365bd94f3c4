/*
 * Sets the graphics layer of a list row. While isDragging is true, the row follows the offset in
 * the float state, gets an 8dp shadow, is 90% opaque and is scaled up 5%; otherwise every property
 * goes back to neutral.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

/** Applies offset, shadow, transparency and scale to the row being dragged. */
internal class DraggedRowLayer(
    private val isDragging: Boolean,
    private val draggingItemOffsetState: MutableFloatState
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // A released row goes back to 0 offset, so it returns to its own slot.
        graphicsLayer.translationY = if (isDragging) draggingItemOffsetState.floatValue else 0f
        graphicsLayer.shadowElevation = if (isDragging) with(graphicsLayer) { 8.dp.toPx() } else 0f
        graphicsLayer.alpha = if (isDragging) 0.9f else 1f
        graphicsLayer.scaleX = if (isDragging) 1.05f else 1f
        graphicsLayer.scaleY = if (isDragging) 1.05f else 1f
    }
}
