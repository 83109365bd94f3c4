package com.example.mycompose.ammusic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One downloaded song: tapping the row plays the download list from this index, the bin deletes
 * the song. The song that is playing now is drawn in the primary colour with a small marker.
 */
internal class DownloadRow(
    private val downloadList: List<SongItem>,
    private val onPlay: (Int) -> Unit,
    private val playingId: Long?,
    private val onDelete: (SongItem) -> Unit
) {
    /**
     * index must be a valid position in downloadList, or the direct indexing below throws
     * IndexOutOfBoundsException. itemScope is not used.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val song = downloadList[index]
        // Matching is by id, so if the same song is listed twice, both rows are marked as playing.
        val isCurrent = song.id == playingId
        // clickable comes before padding, so the padded edges of the row are part of the touch
        // target too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPlay(index) }
                .padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SongRowText(song, isCurrent, showPlaying = isCurrent)
            // The bin is its own click target inside the row, so tapping it deletes the song
            // without also starting playback.
            IconButton(onClick = { onDelete(song) }) {
                Icon(
                    Icons.Rounded.Delete,
                    contentDescription = "删除",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
