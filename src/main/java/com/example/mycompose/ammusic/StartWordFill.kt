/*
 * Draw callback for one lyric word: a word already passed is drawn in full, and the current word
 * is clipped horizontally in proportion to the time elapsed since it started.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.ranges.coerceAtLeast

internal class StartWordFill(
    private val isPastWord: Boolean,
    private val currentPos: Long,
    private val word: LyricWord,
) : (ContentDrawScope) -> Unit {
    override operator fun invoke(drawWithContent: ContentDrawScope) {
        if (isPastWord) {
            drawWithContent.drawContent()
        } else {
            val wordTime = currentPos - word.startTime
            // The duration is raised to at least 1 so a zero duration cannot divide by zero. For
            // example, 300 elapsed of a 1200 duration gives 0.25, a quarter of the width.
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
