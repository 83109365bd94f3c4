/*
 * Shows either an empty-state placeholder or a LazyColumn of downloaded songs, chosen only by
 * whether downloadList is empty. Both branches apply the padding the caller passes in. Each row is
 * built by DownloadRow from the whole list and its index. onPlay, playingId and onDelete pass
 * through unchanged, so playback and deletion are handled by the caller.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 已下载歌曲列表或空态
 */
internal class DownloadListContent(
    private val downloadList: List<SongItem>,
    private val onPlay: (Int) -> Unit,
    private val playingId: Long?,
    private val onDelete: (SongItem) -> Unit
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Checked on each composition, so deleting the last song switches straight to the
        // placeholder.
        if (downloadList.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // alpha(0.2f) fades the icon so the grey text carries the message.
                    Icon(
                        Icons.Rounded.DownloadDone,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp).alpha(0.2f)
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("暂无已下载歌曲", color = Color.Gray)
                }
            }
        } else {
            // With a null key, rows are identified by their position. DownloadRowContentType
            // supplies the content type for each index from the same list.
            LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
                // one row per downloaded song
                items(
                    downloadList.size,
                    null,
                    DownloadRowContentType(downloadList),
                    { index -> DownloadRow(
                        downloadList,
                        onPlay,
                        playingId,
                        onDelete
                    )(this, index) }
                )
            }
        }
    }
}
