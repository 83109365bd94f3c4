/*
 * Holds lyric text in three separate fields, and any of them may be null.
 */
package com.example.mycompose.ammusic

data class LyricData(
    val lrc: String?,
    val yrc: String?,
    val trans: String?
)
