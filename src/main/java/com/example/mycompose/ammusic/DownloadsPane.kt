package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Composable body for an animated content slot that shows the download manager and wires its play,
 * delete and settings callbacks to the captured state.
 */
internal class DownloadsPane(
    private val startPlaylist: (List<SongItem>, Int, Boolean) -> Unit,
    private val onDeleteDownload: (SongItem) -> Unit,
    private val context: Context,
    private val hapticEnabled: Boolean,
    private val screenState: MutableState<ScreenState>,
    private val downloadList: MutableState<List<SongItem>>,
    private val currentSong: MutableState<SongItem?>
) {

    /**
     * animatedVisibilityScope is not used; the pane draws no shared-element or enter/exit effects
     * of its own.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Keyed on the callback only; the list is read from the state when the callback runs
        val onPlaySong = remember(startPlaylist) {
            { index: Int ->
                // Not local: a download entry keeps its web address, and the online path looks up
                // the downloaded file first, falling back to streaming when it is gone.
                startPlaylist(downloadList.value, index, false)
            }
        }
        // Rebuilt only when context, haptic flag or screen state change, so the settings callback
        // keeps a stable identity across recompositions.
        val onOpenSettings = remember(context, hapticEnabled, screenState) {
            {
                // hapticEnabled is passed through, so HapticHelper decides whether feedback plays.
                // It runs before the screen switch.
                HapticHelper.playClick(context, hapticEnabled)
                // Leaving the download manager always leads to the settings page, whichever screen
                // opened it.
                screenState.value = ScreenState.SETTINGS
            }
        }
        // Reading both states here makes this body recompose when the download list or the current
        // song changes.
        DownloadManagerScreen(downloadList.value, currentSong.value?.id, onPlaySong, onDeleteDownload, onOpenSettings)
    }
}
