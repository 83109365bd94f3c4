/*
 * Draws a lyric word in full once it is past. Otherwise it clips the word to the part of its
 * duration that has elapsed, so the word fills from left to right as it is sung.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.ranges.coerceAtLeast

internal class CenteredWordFill(
    private val isPastWord: Boolean,
    private val currentPos: Long,
    private val word: LyricWord,
) : (ContentDrawScope) -> Unit {
    override operator fun invoke(drawWithContent: ContentDrawScope) {
        if (isPastWord) {
            drawWithContent.drawContent()
        } else {
            val wordTime = currentPos - word.startTime
            // Example: startTime 1000, duration 400, currentPos 1200 gives 200/400 = 0.5, so half
            // the width is drawn. coerceAtLeast(1) keeps a zero duration from dividing by zero.
            val progress = wordTime.toFloat() / word.duration.coerceAtLeast(1L)
            // Draw only the part of the word that has already been sung
            drawWithContent.withTransform({
                clipRect(right = drawWithContent.size.width * progress)
            }) {
                drawWithContent.drawContent()
            }
        }
    }
}
