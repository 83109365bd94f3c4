package com.example.mycompose.ammusic

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Download manager page: a top bar with a back button around the list of downloaded songs
 * ([DownloadListContent]). Back, from the bar or the system, returns to the
 * settings page through onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadManagerScreen(
    downloadList: List<SongItem>,
    currentSongId: Long?,
    onPlay: (Int) -> Unit,
    onDelete: (SongItem) -> Unit,
    onBack: () -> Unit
) {
    // System back goes through the same onBack as the arrow in the bar, so both leave the page the
    // same way.
    BackHandler(onBack = onBack)
    // DownloadListContent builds the body, which is then called with the scaffold's inner padding
    // p so the list starts below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("下载管理", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        },
        content = { p -> DownloadListContent(downloadList, onPlay, currentSongId, onDelete)(p) }
    )
}
