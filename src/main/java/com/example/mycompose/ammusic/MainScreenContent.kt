/*
 * Renders the app's main screen in Compose. At the top is a header with the tab's title, subtitle
 * and a settings button. On the discover tab, a row of music-source chips and a search bar follow.
 * Below them a body fills the remaining height. All data comes from state holders and callbacks
 * passed to the constructor, so taps write straight into shared state and recomposition redraws
 * the screen. The body either delegates to the local-music screen or builds one song list from the
 * current tab, where the id "favorites" in currentPlaylistId means the favorites list and any
 * other id names an imported playlist.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is kept as a property and passed unchanged to child composables or click
 * handlers. The class holds no state of its own, so the caller owns the lifetime of everything
 * shown, and two instances built from the same holders render the same content.
 */
internal class MainScreenContent(
    val currentTab: MutableState<MainTab>,
    val importedPlaylists: MutableState<List<ImportedPlaylist>>,
    val currentPlaylistId: MutableState<String>,
    val favoriteList: MutableState<List<SongItem>>,
    val context: Context,
    val hapticEnabled: Boolean,
    val screenState: MutableState<ScreenState>,
    val searchQuery: MutableState<String>,
    val executeSearch: (String) -> Unit,
    val currentSource: MutableState<MusicSource>,
    val searchPage: MutableIntState,
    val hasMoreSearch: MutableState<Boolean>,
    val songList: MutableState<List<SongItem>>,
    val isSearching: MutableState<Boolean>,
    val startPlaylist: (List<SongItem>, Int, Boolean) -> Unit,
    val currentSong: MutableState<SongItem?>,
    val isPlaying: MutableState<Boolean>,
    val historyList: MutableState<List<SongItem>>,
    val discoverListState: LazyListState,
    val favoritesListState: LazyListState,
    val importedPlaylistListState: LazyListState,
    val historyListState: LazyListState,
    val onToggleFavorite: (SongItem) -> Unit,
    val onPlayMv: (SongItem) -> Unit,
    val onBatchDownloadSongs: () -> Unit,
    val scope: CoroutineScope,
    val apiRepo: ApiRepository,
    val hasMorePlaylist: MutableState<Boolean>,
    val playlistToDelete: MutableState<ImportedPlaylist?>,
    val showDeletePlaylistDialog: MutableState<Boolean>,
    val draggingItemIndex: MutableState<Int?>,
    val draggingItemOffset: MutableFloatState,
    val currentPlaylist: MutableState<List<SongItem>>,
    val loadingSongId: MutableState<Long?>,
    val isMvLoading: MutableState<Boolean>,
    val multiSelectMode: MutableState<Boolean>,
    val selectedSongs: MutableState<Set<Long>>,
    val isLoadingMoreSearch: MutableState<Boolean>,
    val isLoadingMorePlaylist: MutableState<Boolean>
) {

    // Invoked with the padding of the enclosing layout, which is applied once to the outer column
    // so every section below sits inside it.
    @Composable
    operator fun invoke(padding: PaddingValues) {
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
            // Header row. The title column gets all the width the settings button leaves, through
            // its weight, so a long subtitle ellipsizes instead of pushing the button off screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 24.dp, top = 20.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                        // This when has no else branch, so it must name every MainTab value to
                        // compile; a new tab value needs a title here.
                        val tabTitle = when (currentTab.value) {
                            MainTab.DISCOVER -> "发现音乐"
                            MainTab.FAVORITES -> "我的收藏"
                            MainTab.LOCAL -> "本地音乐"
                            MainTab.HISTORY -> "播放历史"
                        }
                        // The gradient runs from the theme's primary to tertiary color and is set
                        // as the text brush, so the glyphs themselves are painted with it.
                        val headerGradient = Brush.linearGradient(
                            colors = listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary)
                        )
                        Text(
                            text = tabTitle,
                            style = MaterialTheme.typography.headlineMedium.copy(
                                brush = headerGradient,
                                fontWeight = FontWeight.Black
                            )
                        )
                        // Looked up on every recomposition. It is null when the id is "favorites"
                        // or names a playlist no longer in importedPlaylists, and the subtitle
                        // then falls back to a generic label and a count of 0.
                        val selectedPlaylist = importedPlaylists.value.find { it.id == currentPlaylistId.value }
                        val tabSubtitle = when (currentTab.value) {
                            MainTab.DISCOVER -> "探索无限可能"
                            // Favorites shows its song count, e.g. "共 12 首歌曲" for 12 songs. An
                            // imported playlist shows its title with its song count in
                            // parentheses.
                            MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") {
                                "共 ${favoriteList.value.size} 首歌曲"
                            } else {
                                "${selectedPlaylist?.info?.title ?: "歌单"} (${selectedPlaylist?.songs?.size ?: 0}首)"
                            }
                            MainTab.LOCAL -> "扫描设备中的所有音乐"
                            // The subtitle only states the 30-day window; this composable does no
                            // filtering of historyList itself.
                            MainTab.HISTORY -> "仅显示最近30天的歌曲"
                        }
                        // Kept to one line with an ellipsis so a long playlist title cannot make
                        // the header taller.
                        Text(
                            text = tabSubtitle,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Plays the click haptic, which hapticEnabled governs, before setting
                    // screenState to SETTINGS. The switch to the settings screen happens wherever
                    // screenState is observed.
                    IconButton(
                        onClick = {
                            HapticHelper.playClick(context, hapticEnabled)
                            screenState.value = ScreenState.SETTINGS
                        },
                        modifier = Modifier
                            .background(
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                                CircleShape
                            )
                            .size(42.dp)
                    ) {
                        Icon(Icons.Rounded.Settings, contentDescription = "设置")
                    }
                }
            }

            // Source chips and the search bar exist only on the discover tab; other tabs start
            // their body right below the header.
            if (currentTab.value == MainTab.DISCOVER) {
                // Sources
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One chip per MusicSource value, in declaration order, with the current
                        // source shown as selected. A tap clears the results, resets paging to
                        // page 1 and marks more results as available, so rows from the old source
                        // are never mixed with new ones. The search then reruns only if the query
                        // is not blank; otherwise the list stays empty.
                        MusicSource.values().forEach { source ->
                            FilterChip(
                                selected = currentSource.value == source,
                                onClick = {
                                    HapticHelper.playClick(context, hapticEnabled)
                                    currentSource.value = source
                                    songList.value = emptyList()
                                    searchPage.intValue = 1
                                    hasMoreSearch.value = true
                                    if (searchQuery.value.isNotBlank()) executeSearch(searchQuery.value)
                                },
                                label = { SourceChipLabel(source)() }
                            )
                        }
                    }
                    // Search Bar
                    GlassSearchBar(
                        searchQuery.value,
                        {
                            // Every keystroke updates the query, but a search starts only through
                            // the submit callback passed next.
                            searchQuery.value = it
                            // Clearing the text also empties the results. With an empty query and
                            // no search running, the body then shows the welcome view again.
                            if (it.isEmpty()) {
                                songList.value = emptyList()
                            }
                        },
                        { executeSearch(searchQuery.value) },
                        isSearching.value
                    )
                }
            }

            // Takes all the height left under the header and the optional search section, through
            // its weight, so the lists scroll inside this box.
            Box(modifier = Modifier
                .weight(1f)
                .padding(top = 16.dp), contentAlignment = Alignment.TopStart) {
                // The local tab hands the body to LocalMusicScreen, passing the playing song's id
                // and play state. Picking a row calls startPlaylist with that screen's list, the
                // picked index and true.
                if (currentTab.value == MainTab.LOCAL) {
                     // Local Music Screen
                     LocalMusicScreen(
                         currentSong.value?.id,
                         isPlaying.value
                     ) { index, list ->
                        startPlaylist(list, index, true)
                    }
                } else {
                    // One list drives the empty-state choice, the rows and the footers. LOCAL
                    // never reaches this branch, so its else case only completes the when.
                    val displayList = when (currentTab.value) {
                        MainTab.DISCOVER -> songList.value
                        MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") {
                            favoriteList.value
                        } else {
                            // An id that matches no imported playlist yields an empty list, which
                            // leads to the "empty playlist" message rather than an error.
                            importedPlaylists.value.find { it.id == currentPlaylistId.value }?.songs ?: emptyList()
                        }
                        MainTab.HISTORY -> historyList.value
                        else -> emptyList()
                    }

                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Playlist chips appear only on the favorites tab: a fixed favorites chip,
                    // then one chip per imported playlist, scrolling sideways when they overflow.
                    if (currentTab.value == MainTab.FAVORITES) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 24.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A selected chip gets the primary-container fill and a transparent
                            // border; an unselected one is transparent with a faint outline. The
                            // playlist chips below use the same scheme.
                            val isFav = currentPlaylistId.value == "favorites"
                            val favBorderColor = if (isFav) Color.Transparent else MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                            val favChipColor = if (isFav) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                            val favTextColor = if (isFav) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant

                            // clip comes before clickable so the touch ripple is cut to the
                            // rounded shape.
                            Surface(
                                modifier = Modifier
                                    .height(32.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        HapticHelper.playClick(context, hapticEnabled)
                                        // Selecting favorites triggers no loading; displayList,
                                        // the subtitle and the list state all switch on the next
                                        // recomposition.
                                        currentPlaylistId.value = "favorites"
                                    },
                                shape = RoundedCornerShape(8.dp),
                                color = favChipColor,
                                border = BorderStroke(1.dp, favBorderColor),
                                content = { FavoritesChipLabel(isFav, favTextColor)() }
                            )

                            // Chips follow the order of importedPlaylists.
                            importedPlaylists.value.forEach { pl ->
                                val isSelected = currentPlaylistId.value == pl.id
                                val borderColor = if (isSelected) Color.Transparent else MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                                val chipColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                                val textColor = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant

                                // A tap selects the playlist. A long press deletes nothing: it
                                // stores the playlist in playlistToDelete and sets
                                // showDeletePlaylistDialog, leaving confirmation to whatever
                                // observes those holders.
                                Surface(
                                    modifier = Modifier
                                        .height(32.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .combinedClickable(
                                            onLongClick = {
                                                HapticHelper.playClick(context, hapticEnabled)
                                                playlistToDelete.value = pl
                                                showDeletePlaylistDialog.value = true
                                            },
                                            onClick = {
                                                HapticHelper.playClick(context, hapticEnabled)
                                                currentPlaylistId.value = pl.id
                                            }
                                        ),
                                    shape = RoundedCornerShape(8.dp),
                                    color = chipColor,
                                    border = BorderStroke(1.dp, borderColor),
                                    content = { PlaylistChipLabel(isSelected, textColor, pl)() }
                                )
                            }
                        }
                    }

                    // An empty list has three outcomes, checked in order. The discover tab shows
                    // the welcome view when the query is empty and no search is running, and a
                    // spinner while searching. Every other case gets a per-tab message. A query of
                    // only spaces is not empty, so when idle it skips the welcome view and shows
                    // the not-found message.
                    if (displayList.isEmpty()) {
                        if (currentTab.value == MainTab.DISCOVER && searchQuery.value.isEmpty() && !isSearching.value) {
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 16.dp, vertical = 24.dp),
                                contentPadding = PaddingValues(bottom = 200.dp)
                            ) {
                                // The welcome view sits in a LazyColumn with 200dp of bottom
                                // content padding so it can scroll. DiscoverWelcome is given
                                // executeSearch.
                                item { DiscoverWelcome(executeSearch)(this) }
                            }
                        } else if (currentTab.value == MainTab.DISCOVER && isSearching.value) {
                            // The 180dp bottom padding shifts the spinner's center above the
                            // middle of the box.
                            Box(modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = 180.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary, strokeWidth = 3.dp)
                            }
                        } else {
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth().padding(bottom = 180.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                // Both the icon and the text branch on the tab. Their else cases
                                // cover LOCAL, which never gets here, giving the library icon and
                                // an empty string.
                                Icon(
                                    when (currentTab.value) {
                                        MainTab.DISCOVER -> Icons.Rounded.SearchOff
                                        MainTab.FAVORITES -> Icons.Rounded.FavoriteBorder
                                        MainTab.HISTORY -> Icons.Rounded.History
                                        else -> Icons.Rounded.LibraryMusic
                                    },
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(64.dp)
                                        .alpha(0.2f),
                                    tint = MaterialTheme.colorScheme.onBackground
                                )
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    when (currentTab.value) {
                                        MainTab.DISCOVER -> "未找到相关歌曲，换个词试试吧"
                                        MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") "暂无收藏歌曲" else "歌单为空"
                                        MainTab.HISTORY -> "暂无历史记录"
                                        else -> ""
                                    },
                                    color = Color.Gray,
                                    style = MaterialTheme.typography.bodyMedium,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    } else {
                        // Discover, favorites, imported playlists and history each keep their own
                        // LazyListState, so switching between them restores each list's scroll
                        // position. All imported playlists share one state, so changing playlists
                        // keeps the same offset.
                        LazyColumn(
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .weight(1f),
                            state = when (currentTab.value) {
                                MainTab.DISCOVER -> discoverListState
                                MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") favoritesListState else importedPlaylistListState
                                else -> historyListState
                            },
                            contentPadding = PaddingValues(bottom = 200.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Keys combine song id and position so repeated songs stay distinct
                            val keyOf = { index: Int, item: SongItem -> "${item.id}_$index" }
                            // For example, a song with id 42 at positions 0 and 3 gets keys "42_0"
                            // and "42_3". Because the index is part of the key, a row that changes
                            // position also changes key. SongRow receives displayList twice, along
                            // with the drag, selection, loading and playback holders.
                            items(
                                displayList.size,
                                SongRowKey(keyOf, displayList),
                                SongRowContentType(displayList)
                            ) { index ->
                                SongRow(
                                    displayList, displayList, currentTab, context, hapticEnabled, currentPlaylistId,
                                    currentSong, favoritesListState, importedPlaylistListState, historyListState,
                                    onToggleFavorite, startPlaylist, onPlayMv, draggingItemIndex, draggingItemOffset,
                                    favoriteList, importedPlaylists, currentPlaylist, historyList, loadingSongId,
                                    isMvLoading, isPlaying, multiSelectMode, selectedSongs
                                )(this, index)
                            }
                            // The batch download bar is added after the rows only while
                            // multi-select mode is on. It receives the download callback together
                            // with the selectedSongs and multiSelectMode holders.
                            if (multiSelectMode.value) {
                                item { BatchDownloadBar(onBatchDownloadSongs, selectedSongs, multiSelectMode)(this) }
                            }
                            // On the discover tab a search footer follows the rows. It gets the
                            // same page, source, query and hasMoreSearch holders that the source
                            // chips reset, plus the repository, the coroutine scope and songList.
                            if (currentTab.value == MainTab.DISCOVER && displayList.isNotEmpty()) {
                                item {
                                    SearchFooter(
                                        displayList, scope, searchPage, currentSource, apiRepo, searchQuery,
                                        hasMoreSearch, context, isLoadingMoreSearch, songList
                                    )(this)
                                }
                            }
                            // A paging footer appears only for an imported playlist, never for
                            // favorites or history. It is given hasMorePlaylist,
                            // isLoadingMorePlaylist and importedPlaylists along with the
                            // repository and scope.
                            if (currentTab.value == MainTab.FAVORITES && currentPlaylistId.value != "favorites" && displayList.isNotEmpty()) {
                                item {
                                    PlaylistFooter(
                                        displayList, scope, currentPlaylistId, apiRepo, hasMorePlaylist, context,
                                        isLoadingMorePlaylist, importedPlaylists
                                    )(this)
                                }
                            }
                        }
                    }
                    }
                }
            }
    }
    }

}
