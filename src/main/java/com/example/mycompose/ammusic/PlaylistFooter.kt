/*
 * Draws the end of a playlist list: a load-more button while more pages exist and the list is long
 * enough, otherwise a grey end-of-list line. Tapping the button launches LoadMorePlaylistTask in
 * the given scope, handing it the loading flag, imported playlists, current playlist id,
 * repository and has-more flag.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * displayList is a plain list fixed at construction, so the size check below uses the list this
 * instance was built with.
 */
internal class PlaylistFooter(
    private val displayList: List<SongItem>,
    private val scope: CoroutineScope,
    private val currentPlaylistId: MutableState<String>,
    private val apiRepo: ApiRepository,
    private val hasMorePlaylist: MutableState<Boolean>,
    private val context: Context,
    private val isLoadingMorePlaylist: MutableState<Boolean>,
    private val importedPlaylists: MutableState<List<ImportedPlaylist>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The load-more button only appears once the list holds at least 60 entries
        if (hasMorePlaylist.value && displayList.size >= 60) {
            // The loading flag is passed to the button for its display; the task is launched from
            // the click handler, not during composition.
            LoadMoreButton(isLoadingMorePlaylist.value) {
                scope.launch(
                    block = LoadMorePlaylistTask(
                        context,
                        isLoadingMorePlaylist,
                        importedPlaylists,
                        currentPlaylistId,
                        apiRepo,
                        hasMorePlaylist
                    )
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // Shown both when no more pages exist and when the list is shorter than 60
                // entries.
                Text(
                    "我也是有底线的",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
