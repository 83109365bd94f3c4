/*
 * A click action that seeks playback to a lyric line's start time.
 */
package com.example.mycompose.ammusic

internal class SeekToLine(
    private val onSeek: (Long) -> Unit,
    private val line: LyricLine,
) : () -> Unit {
    override operator fun invoke() {
        onSeek(line.startTime)
    }
}
