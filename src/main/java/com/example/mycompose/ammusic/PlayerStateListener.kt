/*
 * Copies media player events into shared Compose state: the playing flag, the duration once ready,
 * and an error toast with the error code name. When playback ends it applies the app's repeat mode
 * itself: repeat one seeks to the start and plays again, and repeat all starts the next song of
 * the current playlist through playTrack, wrapping from the last entry to the first.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import kotlinx.coroutines.Job

class PlayerStateListener(
    private val isPlaying: MutableState<Boolean>,
    private val context: Context,
    private val player: Player,
    private val playTrack: (SongItem, Boolean) -> Job,
    private val duration: MutableLongState,
    private val repeatMode: MutableIntState,
    private val currentPlaylist: MutableState<List<SongItem>>,
    private val currentSong: MutableState<SongItem?>,
    private val isLocalPlaylist: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
    
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        Toast.makeText(context, "播放异常: ${error.errorCodeName}", Toast.LENGTH_LONG).show()
        // The flag is cleared here directly as well as through onIsPlayingChanged.
        isPlaying.value = false
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            // Duration is read only at READY, when the player reports it for the loaded item.
            duration.longValue = player.duration
        }
        if (playbackState == Player.STATE_ENDED) {
            when (repeatMode.intValue) {
                Player.REPEAT_MODE_ONE -> {
                    player.seekTo(0L)
                    player.play()
                }
                Player.REPEAT_MODE_ALL -> {
                    if (currentPlaylist.value.isNotEmpty() && currentSong.value != null) {
                        // Example: with 5 songs and the current one at index 4, next is (4 + 1) %
                        // 5 = 0; if the current song is not in the list, nothing is played.
                        val idx = currentPlaylist.value.indexOfFirst { item -> item.id == currentSong.value!!.id }
                        if (idx != -1) {
                            val next = (idx + 1) % currentPlaylist.value.size
                            playTrack(currentPlaylist.value[next], isLocalPlaylist.value)
                        }
                    }
                }
            }
        }
    }
}
