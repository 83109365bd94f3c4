package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState

/** MV button callback: marks the row as loading, then starts the MV request. */
internal class SongRowMvClick(
    private val song: SongItem,
    private val onPlayMv: (SongItem) -> Unit,
    private val loadingSongIdState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        // The id is set before onPlayMv so the loading mark shows while playback starts.
        loadingSongIdState.value = song.id
        // This class never clears the loading id again.
        onPlayMv(song)
    }
}
