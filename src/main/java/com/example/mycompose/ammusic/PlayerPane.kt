/*
 * Renders the player surface that matches a screen state, reading shared playback states and
 * handing ready-made callbacks to the screens. For the main and full player states it takes a
 * snapshot of the current song, play state, position, duration, repeat mode, favourite and
 * download flags and parsed lyrics, then passes them, with remembered callbacks, to
 * FullPlayerScreen. The lyrics and equalizer states show their own screens, whose close action
 * goes back to the full player, and any other state draws nothing. Navigation only writes
 * screenState, so which screen appears next depends on the target passed back in.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.common.Player
import kotlinx.coroutines.Job

/**
 * Settings arrive as plain values fixed for this instance, while playback data arrives as state
 * holders, so a settings change needs a new instance but playback changes are picked up on
 * recomposition.
 */
internal class PlayerPane(
    private val context: Context,
    private val currentLyricAlign: Int,
    private val lyricsBlurEnabled: Boolean,
    private val playerCustomBackgroundEnabled: Boolean,
    private val playerMonetButtonsEnabled: Boolean,
    private val playerCustomBackgroundUri: String?,
    private val playerCustomBackgroundBlurEnabled: Boolean,
    private val hapticEnabled: Boolean,
    private val screenState: MutableState<ScreenState>,
    private val player: Player,
    private val currentSong: MutableState<SongItem?>,
    private val playTrack: (SongItem, Boolean) -> Job,
    private val playPrev: () -> Unit,
    private val playNext: () -> Unit,
    private val onToggleFavorite: (SongItem) -> Unit,
    private val onDownloadSong: (SongItem) -> Unit,
    private val isPlaying: MutableState<Boolean>,
    private val currentPos: MutableLongState,
    private val duration: MutableLongState,
    private val repeatMode: MutableIntState,
    private val favoriteList: MutableState<List<SongItem>>,
    private val downloadList: MutableState<List<SongItem>>,
    private val parsedLyrics: MutableState<List<LyricLine>>,
    private val isLocalPlaylist: MutableState<Boolean>
) {
    /**
     * The branch follows target, not screenState.value, and reading state values inside a branch
     * subscribes this composition to them, so each screen recomposes only for the states it reads.
     */
    @Composable
    operator fun invoke(target: ScreenState) {
        when (target) {
            // MAIN shares this branch, so FullPlayerScreen is composed for the main state as well
            // as for the full player.
            ScreenState.FULL_PLAYER, ScreenState.MAIN -> {
                // These copies are read once per composition and passed down as plain values; the
                // callbacks below read the states again at call time instead of using them.
                val current = currentSong.value
                val playing = isPlaying.value
                val pos = currentPos.longValue
                val dur = duration.longValue
                val repeat = repeatMode.intValue
                // Compares ids against the state itself, not the captured current, but both read
                // the same state in this composition; a null current matches only entries whose id
                // is null.
                val isFav = favoriteList.value.any {
                    it.id == currentSong.value?.id
                }
                // Same id comparison as the favourite check, so a null current song matches only
                // listed entries whose id is null.
                val isInDownloadList = downloadList.value.any {
                    it.id == currentSong.value?.id
                }
                // Falls back to checking the stored file when the song is not in the download list
                val isDownloaded = if (isInDownloadList) {
                    true
                } else {
                    // With no current song the result is false; otherwise the helper is called on
                    // every recomposition of this branch while the song is not in the download
                    // list.
                    current?.let {
                        DownloadHelper.isSongDownloaded(context, it)
                    } ?: false
                }
                val lyrics = parsedLyrics.value
                // Each remembered lambda is rebuilt only when one of its keys changes, and the
                // haptic click plays before the screen state is switched.
                val onCollapse: () -> Unit = remember(context, hapticEnabled, screenState) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        screenState.value = ScreenState.MAIN
                    }
                }
                val onOpenLyrics: () -> Unit = remember(context, hapticEnabled, screenState) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        screenState.value = ScreenState.LYRICS
                    }
                }
                // Same pattern as collapse and lyrics; only the target state differs.
                val onOpenEqualizer: () -> Unit = remember(context, hapticEnabled, screenState) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        screenState.value = ScreenState.EQUALIZER
                    }
                }
                // The lambda reads isPlaying and isLocalPlaylist at call time through the state
                // objects, so it stays correct without listing them as remember keys.
                val onPlayPause: () -> Unit = remember(context, hapticEnabled, player, currentSong, playTrack) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        val curSong = currentSong.value
                        // An empty player queue with a known song means nothing is loaded yet, so
                        // the song is started through playTrack; otherwise the tap toggles between
                        // pause and play.
                        if (player.mediaItemCount == 0 && curSong != null) {
                            playTrack(
                                curSong,
                                isLocalPlaylist.value
                            )
                        } else {
                            // The decision uses the shared isPlaying state, not a query to the
                            // player, so if the two ever differ the button acts on what the UI
                            // shows.
                            if (isPlaying.value) {
                                player.pause()
                            } else {
                                player.play()
                            }
                        }
                    }
                }
                // The position goes straight to the player, in milliseconds as Player.seekTo takes
                // it, with no haptic click.
                val onSeek: (Long) -> Unit = remember(player) {
                    { position: Long ->
                        player.seekTo(position)
                    }
                }
                // repeatMode is not a key because the lambda reads the state holder at call time.
                val onToggleRepeat: () -> Unit = remember(context, hapticEnabled, player) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        val currentRepeat = repeatMode.intValue
                        // Cycles off -> all -> one -> off; only repeat one makes the player repeat
                        val newRepeat = when (currentRepeat) {
                            // Example: a current REPEAT_MODE_ALL (2) becomes REPEAT_MODE_ONE (1)
                            // here, and any value outside the three known modes falls back to
                            // repeat all.
                            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_OFF
                            else -> Player.REPEAT_MODE_ALL
                        }
                        // The state is written first so the button updates, then the player, then
                        // the stored setting.
                        repeatMode.intValue = newRepeat
                        // The player only receives repeat one or off; repeat all is kept in state and
                        // saved but maps to no player repeat, so the UI can show a third mode the
                        // player never sees.
                        player.repeatMode = if (newRepeat == Player.REPEAT_MODE_ONE) {
                            Player.REPEAT_MODE_ONE
                        } else {
                            Player.REPEAT_MODE_OFF
                        }
                        // The stored value is newRepeat, not what the player was given, so repeat
                        // all is what gets saved.
                        DataManager.saveRepeatMode(context, newRepeat)
                    }
                }
                // Previous and next only add the haptic click and delegate; which song plays is
                // decided by playPrev and playNext.
                val onPrev: () -> Unit = remember(context, hapticEnabled, playPrev) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        playPrev()
                    }
                }
                val onNext: () -> Unit = remember(context, hapticEnabled, playNext) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        playNext()
                    }
                }
                // No haptic click here, unlike the navigation actions; with no current song the
                // tap does nothing.
                val onFavoriteClick: () -> Unit = remember(currentSong, onToggleFavorite) {
                    {
                        currentSong.value?.let {
                            onToggleFavorite(
                                it
                            )
                        }
                    }
                }
                // Same null guard as the favourite action: the download callback only ever
                // receives a non-null song.
                val onDownloadClick: () -> Unit = remember(currentSong, onDownloadSong) {
                    {
                        currentSong.value?.let {
                            onDownloadSong(
                                it
                            )
                        }
                    }
                }
                // Arguments are positional, so their order must match FullPlayerScreen's parameter
                // list exactly; several neighbours share a type (Boolean, Long, lambdas) and would
                // be swapped without a compile error.
                FullPlayerScreen(
                    current,
                    playing,
                    pos,
                    dur,
                    repeat,
                    isFav,
                    isDownloaded,
                    lyrics,
                    currentLyricAlign,
                    lyricsBlurEnabled,
                    playerCustomBackgroundEnabled,
                    playerMonetButtonsEnabled,
                    playerCustomBackgroundUri,
                    playerCustomBackgroundBlurEnabled,
                    onCollapse,
                    onOpenLyrics,
                    onOpenEqualizer,
                    onPlayPause,
                    onSeek,
                    onToggleRepeat,
                    onPrev,
                    onNext,
                    onFavoriteClick,
                    onDownloadClick
                )
            }

            // Only lyrics and position are read here, so this screen recomposes as the position
            // advances; its seek lambda is remembered separately from the full player's.
            ScreenState.LYRICS -> {
                val lyrics = parsedLyrics.value
                val pos = currentPos.longValue
                val onSeek: (Long) -> Unit = remember(player) {
                    { position: Long ->
                        player.seekTo(position)
                    }
                }
                // Closing lyrics returns to FULL_PLAYER, not to MAIN, unlike the collapse action.
                val onClose: () -> Unit = remember(context, hapticEnabled, screenState) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        screenState.value = ScreenState.FULL_PLAYER
                    }
                }
                FullScreenLyrics(
                    lyrics,
                    pos,
                    currentLyricAlign,
                    lyricsBlurEnabled,
                    onSeek,
                    onClose
                )
            }

            ScreenState.EQUALIZER -> {
                val onClose: () -> Unit = remember(context, hapticEnabled, screenState) {
                    {
                        HapticHelper.playClick(context, hapticEnabled)
                        screenState.value = ScreenState.FULL_PLAYER
                    }
                }
                // The equalizer screen gets only its close action; it reads no playback state from
                // this pane.
                EqualizerScreen(onClose)
            }

            else -> {}
        }
    }

}
