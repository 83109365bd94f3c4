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

    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Reading both states here makes this body recompose when the download list or the current
        // song changes.
        val downloadListValue = mainAppDownloadList(downloadList)
        val currentSongValue = mainAppCurrentSong(currentSong)
        val currentSongId = currentSongValue?.id
        val startPlaylist = startPlaylist
        val downloadList = downloadList
        // Keyed on the callback only; the list is read from the state when the callback runs
        val onPlaySong = remember(startPlaylist) {
            { index: Int ->
                val it = mainAppDownloadList(downloadList)
                // Not local: a download entry keeps its web address, and the online path looks up
                // the downloaded file first, falling back to streaming when it is gone.
                startPlaylist(it, index, false)
            }
        }
        val onDeleteDownload = onDeleteDownload
        val onDeleteSong = remember(onDeleteDownload) {
            { it: SongItem -> onDeleteDownload(it) }
        }
        val context = context
        val hapticEnabled = hapticEnabled
        val screenState = screenState
        // Rebuilt only when context, haptic flag or screen state change, so the settings callback
        // keeps a stable identity across recompositions.
        val onOpenSettings = remember(context, hapticEnabled, screenState) {
            {
                mainAppVibrate(context, hapticEnabled)
                setMainAppScreenState(screenState, ScreenState.SETTINGS)
            }
        }
        DownloadManagerScreen(downloadListValue, currentSongId, onPlaySong, onDeleteSong, onOpenSettings)
    }
}
