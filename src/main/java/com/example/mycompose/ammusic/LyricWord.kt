/*
 * One timed piece of a lyric line, with start and duration.
 */
package com.example.mycompose.ammusic

data class LyricWord(
    val text: String,
    val startTime: Long,
    val duration: Long
)
