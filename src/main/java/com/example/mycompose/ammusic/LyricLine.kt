/*
 * One timed lyric line, with optional word-level parts and translation.
 */
package com.example.mycompose.ammusic

data class LyricLine(
    val startTime: Long,
    val duration: Long = 0,
    val text: String,
    val words: List<LyricWord>? = null,
    val translation: String? = null
)
