package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState

/** MV 재생 콜백: 로딩 상태 설정 후 MV 재생 트리거 */
internal class SongRowMvClick(
    private val song: SongItem,
    private val onPlayMv: (SongItem) -> Unit,
    private val loadingSongIdState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        // The id is set before onPlayMv so the loading mark shows while playback starts.
        loadingSongIdState.value = song.id
        onPlayMv(song)
    }
}
