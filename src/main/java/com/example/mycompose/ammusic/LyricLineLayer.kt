/*
 * Applies a lyric line's animated alpha, scale, vertical shift and blur when the line's graphics
 * layer is drawn. The four values arrive as State objects and are read only inside invoke, so
 * animation frames update the layer without recomposing the line.
 */
package com.example.mycompose.ammusic

import android.graphics.RenderEffect as AndroidRenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.unit.Dp

/**
 * Implements the layer-block function type, so an instance can be passed straight to
 * Modifier.graphicsLayer.
 */
internal class LyricLineLayer(
    private val lyricAlign: Int,
    private val alphaAnim: State<Float>,
    private val scaleAnim: State<Float>,
    private val translationYAnim: State<Float>,
    private val blurRadiusAnim: State<Dp>,
) : (GraphicsLayerScope) -> Unit {
    override operator fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = alphaAnim.value
        graphicsLayer.scaleX = scaleAnim.value
        graphicsLayer.scaleY = scaleAnim.value
        graphicsLayer.translationY = translationYAnim.value
        // Alignment 0 pivots on the left edge at mid-height, so the 1.06 scale grows rightwards
        // with the start edge fixed. Every other alignment scales about the centre.
        graphicsLayer.transformOrigin =
            if (lyricAlign == 0) TransformOrigin(0f, 0.5f) else TransformOrigin.Center
        // Dp.toPx needs a Density receiver, and GraphicsLayerScope provides one.
        val blurPx = graphicsLayer.run {
            blurRadiusAnim.value.toPx()
        }
        // Blur render effects are only available from Android 12
        graphicsLayer.renderEffect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blurPx > 0.5f) {
            AndroidRenderEffect.createBlurEffect(
                blurPx,
                blurPx,
                Shader.TileMode.CLAMP,
            ).asComposeRenderEffect()
        } else {
            // Radii of half a pixel or less set no effect, so a blur animated down to zero removes
            // the effect rather than keeping a near-zero one.
            null
        }
    }
}
