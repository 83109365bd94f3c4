/*
 * Renders the bar from two shared states: the set of selected song ids and the multi-select flag.
 * Cancel clears both together, so leaving the mode also empties the selection. The count is read
 * from the set on each composition, so the label and the download button follow the selection as
 * it changes. The button is disabled while nothing is selected, so an empty batch cannot be
 * started from here.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Batch bar shown under the list in multi-select mode: the selection count, a download button for
 * the selection and a cancel button that leaves the mode.
 */
internal class BatchDownloadBar(
    private val onBatchDownloadSongs: () -> Unit,
    private val selectedSongs: MutableState<Set<Long>>,
    private val multiSelectMode: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Ids are held in a Set, so a song counts once. For example, three selected ids read "已选 3
        // 首".
        val count = selectedSongs.value.size
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all the width the two buttons leave, which keeps the
                // buttons at the right edge.
                Text(
                    text = "已选 $count 首",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontWeight = FontWeight.Bold
                )
                // Cancel empties the selection before turning the mode off, so no stale ids remain
                // for the next time the mode is entered.
                TextButton(
                    onClick = {
                        selectedSongs.value = emptySet()
                        multiSelectMode.value = false
                    }
                ) {
                    Text("取消")
                }
                // The selection is read by the batch-download flow itself, so the button only
                // needs to start it.
                Button(
                    onClick = onBatchDownloadSongs,
                    enabled = count > 0
                ) {
                    Text("下载所选")
                }
            }
        }
    }
}
