package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.OndemandVideo
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.abs

/**
 * One song row of the Discover, Favorites and History lists: position or playing mark, title and
 * singer, loading spinner, MV button, heart, and the selection mark in multi-select mode.
 *
 * On the reorderable lists (favourites, an imported playlist, history) a long press followed by a
 * drag moves the song; a long press released without moving enters multi-select instead, so the
 * two long-press gestures never fire together. On Discover the long press only enters multi-select.
 */
internal class SongRow(
    private val items: List<SongItem>,
    private val displayList: List<SongItem>,
    private val currentTab: MutableState<MainTab>,
    private val context: Context,
    private val hapticEnabled: Boolean,
    private val currentPlaylistId: MutableState<String>,
    private val currentSong: MutableState<SongItem?>,
    private val favoritesListState: LazyListState,
    private val importedPlaylistListState: LazyListState,
    private val historyListState: LazyListState,
    private val onToggleFavorite: (SongItem) -> Unit,
    private val startPlaylist: (List<SongItem>, Int, Boolean) -> Unit,
    private val onPlayMv: (SongItem) -> Unit,
    private val draggingItemIndex: MutableState<Int?>,
    private val draggingItemOffset: MutableFloatState,
    private val favoriteList: MutableState<List<SongItem>>,
    private val importedPlaylists: MutableState<List<ImportedPlaylist>>,
    private val currentPlaylist: MutableState<List<SongItem>>,
    private val historyList: MutableState<List<SongItem>>,
    private val loadingSongId: MutableState<Long?>,
    private val isMvLoading: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val multiSelectMode: MutableState<Boolean>,
    private val selectedSongs: MutableState<Set<Long>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The row's data comes from items, while the tap plays displayList starting at this same
        // index.
        val song = items[index]
        // The drag start looks the song up in the list as it is now, not as it was when the
        // gesture detector started.
        val currentDisplayList = rememberUpdatedState(displayList)

        val tab = currentTab.value
        // On the Favorites tab, any playlist id other than "favorites" means an imported playlist
        // is open.
        val inImportedPlaylist = tab == MainTab.FAVORITES && currentPlaylistId.value != "favorites"
        // Favorites, imported playlists and History can be reordered. Discover cannot, so it gets
        // no drag detector.
        val reorderable = tab == MainTab.FAVORITES || tab == MainTab.HISTORY
        // finishDrag needs the layout of the list actually on screen to measure its neighbours.
        val listState = when {
            tab == MainTab.FAVORITES && !inImportedPlaylist -> favoritesListState
            tab == MainTab.FAVORITES -> importedPlaylistListState
            else -> historyListState
        }

        // Matching is by id only, so a copy of the current song with a different URL or cover
        // still counts as current.
        val isCurrent = currentSong.value?.id == song.id
        val isDragging = draggingItemIndex.value == index
        // Selection is shown only in multi-select mode, so ids left in selectedSongs after leaving
        // the mode do not tint rows.
        val isSelected = multiSelectMode.value && song.id in selectedSongs.value
        // A song shown inside an imported playlist belongs to it, so its heart is filled and
        // tapping it takes the song out of that playlist.
        val isFavorite = inImportedPlaylist || favoriteList.value.any { it.id == song.id }

        val colors = MaterialTheme.colorScheme
        // Selection wins over the current-song tint when a row is both.
        val rowColor = when {
            isSelected -> colors.secondaryContainer
            isCurrent -> colors.primaryContainer.copy(alpha = 0.4f)
            else -> Color.Transparent
        }

        val tap = SongRowClick(
            song, startPlaylist, displayList, index, multiSelectMode, selectedSongs
        )
        val longPress = SongRowLongPress(song, multiSelectMode, selectedSongs)

        val dragModifier = if (reorderable) {
            // Row keys carry the position, so the list changes only on the drop: a change while
            // the finger is down would give the row a new key and end the gesture.
            Modifier.pointerInput(song.id, tab, currentPlaylistId.value) {
                // The drag distance adds up absolute vertical movement, so a finger that goes down
                // and back up still counts as moved. It is reset after every end or cancel because
                // it lives across gestures.
                var dragDistance = 0f
                // This detector fires onDragStart after a long press even when the finger has not
                // moved. That is why onDragEnd checks the distance against touchSlop.
                detectDragGesturesAfterLongPress(
                    onDragStart = StartDrag(
                        currentDisplayList, song, draggingItemIndex, draggingItemOffset, context, hapticEnabled
                    ),
                    onDragEnd = {
                        if (dragDistance < viewConfiguration.touchSlop) {
                            // Held but not moved: this is the multi-select long press.
                            resetDrag()
                            // Drag state is cleared before selection starts, so the row does not
                            // stay lifted in multi-select.
                            longPress()
                        } else {
                            finishDrag(listState)
                        }
                        dragDistance = 0f
                    },
                    onDragCancel = {
                        // A drag that is cut short still drops the song where it was let go.
                        if (dragDistance < viewConfiguration.touchSlop) resetDrag() else finishDrag(listState)
                        dragDistance = 0f
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragDistance += abs(dragAmount.y)
                        draggingItemOffset.floatValue += dragAmount.y
                    }
                )
            }
        } else {
            Modifier
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Lifts the dragged row above its neighbours so it slides over them.
                .zIndex(if (isDragging) 1f else 0f)
                .graphicsLayer(DraggedRowLayer(isDragging, draggingItemOffset))
                .clip(RoundedCornerShape(16.dp))
                .background(rowColor)
                .combinedClickable(
                    onClick = tap,
                    // On reorderable lists the drag detector owns the long press.
                    onLongClick = if (reorderable) null else longPress
                )
                .then(dragModifier)
                .padding(start = 8.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed width keeps titles aligned whether the slot shows the playing mark or a
            // number.
            Box(modifier = Modifier.width(36.dp), contentAlignment = Alignment.Center) {
                if (isCurrent) {
                    Icon(
                        Icons.Rounded.GraphicEq,
                        contentDescription = if (isPlaying.value) "正在播放" else "已暂停",
                        tint = colors.primary.copy(alpha = if (isPlaying.value) 1f else 0.5f),
                        modifier = Modifier.size(20.dp)
                    )
                } else {
                    // The shown position is one-based: index 0 reads as 1.
                    Text(
                        text = "${index + 1}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray,
                        textAlign = TextAlign.Center
                    )
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp)
            ) {
                Text(
                    text = song.song,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                    color = if (isCurrent) colors.primary else colors.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = song.singer,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The spinner shows only on the row whose id matches the song being loaded.
            if (loadingSongId.value == song.id) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(horizontal = 8.dp)
                        .size(18.dp),
                    strokeWidth = 2.dp
                )
            }
            // The MV button appears only for songs with a non-blank vid.
            if (song.vid.isNotBlank()) {
                IconButton(
                    onClick = SongRowMvClick(song, onPlayMv, loadingSongId),
                    // One MV is fetched at a time.
                    enabled = !isMvLoading.value
                ) {
                    Icon(Icons.Rounded.OndemandVideo, contentDescription = "MV")
                }
            }
            if (multiSelectMode.value) {
                // The whole row toggles the selection, so the mark only shows the state.
                Icon(
                    if (isSelected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                    contentDescription = if (isSelected) "已选择" else "未选择",
                    tint = if (isSelected) colors.primary else Color.Gray,
                    modifier = Modifier
                        .padding(12.dp)
                        .size(24.dp)
                )
            } else {
                IconButton(
                    // The shared heart closure decides by playlist id alone, so it is only used
                    // inside an imported playlist; elsewhere the heart always toggles favourites.
                    onClick = if (inImportedPlaylist) {
                        SongRowHeartClick(
                            onToggleFavorite, song, context, currentPlaylistId, importedPlaylists
                        )
                    } else {
                        { onToggleFavorite(song) }
                    }
                ) {
                    Icon(
                        if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        contentDescription = if (isFavorite) "取消收藏" else "收藏",
                        tint = if (isFavorite) Color(0xFFE91E63) else colors.onSurfaceVariant
                    )
                }
            }
        }
    }

    /**
     * Ends a drag that moved: the song moves past each neighbour whose half it has passed, then
     * the drag state is cleared, the new order saved and the queue synced.
     */
    private fun finishDrag(listState: LazyListState) {
        // With no dragged index, -1 is never a valid index, so nothing moves, but the save below
        // still runs.
        val from = draggingItemIndex.value ?: -1
        val list = shownList()
        if (from in list.indices) {
            // The song rows are the first items of the list, so item indices equal song indices;
            // the footer after them is never a target.
            val visible = listState.layoutInfo.visibleItemsInfo
            // Worked example: slot at offset 0, size 60, neighbour at offset 60, size 60, drag
            // offset 70. Since 70 > 30, the song moves down and offset becomes 70 - (120 - 60) =
            // 10. Then 10 ≤ 30 stops the loop, so to = from + 1.
            var to = from
            var offset = draggingItemOffset.floatValue
            while (offset != 0f) {
                val next = if (offset > 0f) to + 1 else to - 1
                // If the dragged row or its neighbour is not laid out on screen, the move stops at
                // the last position reached.
                val slot = visible.firstOrNull { it.index == to } ?: break
                val neighbour = visible.firstOrNull { it.index == next && next in list.indices } ?: break
                // A neighbour is passed only when the offset goes beyond half its height.
                if (abs(offset) <= neighbour.size / 2f) break
                // Moving down, the row's slot moves to the neighbour's bottom; moving up, to its top.
                offset -= if (next > to) (neighbour.offset + neighbour.size) - (slot.offset + slot.size) else neighbour.offset - slot.offset
                to = next
            }
            // removeAt runs before add, and to is an index into the final list. For example, [A,
            // B, C] from 0 to 2 gives [B, C, A].
            if (to != from) setShownList(list.toMutableList().apply { add(to, removeAt(from)) })
        }
        // The list is read again after setShownList, so the saved order is the reordered one.
        SaveDroppedOrder(
            context, shownList(), draggingItemIndex, draggingItemOffset, currentTab,
            currentPlaylistId, favoriteList, importedPlaylists, currentSong,
            currentPlaylist, historyList
        ).invoke()
    }

    /**
     * Drag state is cleared with no reorder and no save.
     */
    private fun resetDrag() {
        ClearDragState(draggingItemIndex, draggingItemOffset).invoke()
    }

    /** The list the current tab shows, read from its state so it is fresh during a drag. */
    private fun shownList(): List<SongItem> = when {
        // History is checked first, so on that tab the playlist id is ignored.
        currentTab.value == MainTab.HISTORY -> historyList.value
        currentPlaylistId.value == "favorites" -> favoriteList.value
        else -> importedPlaylists.value.find { it.id == currentPlaylistId.value }?.songs ?: emptyList()
    }

    /** Writes a reordered list back to the state the current tab shows. */
    private fun setShownList(list: List<SongItem>) {
        // The checks run in the same order as in shownList, so a write lands in the list that was
        // read.
        when {
            currentTab.value == MainTab.HISTORY -> historyList.value = list
            currentPlaylistId.value == "favorites" -> favoriteList.value = list
            else -> importedPlaylists.value = importedPlaylists.value.map {
                if (it.id == currentPlaylistId.value) it.copy(songs = list) else it
            }
        }
    }
}
