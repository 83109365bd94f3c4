/*
 * Builds the app's root screen and owns all of its state as remembered MutableState holders. The
 * lambdas defined first launch task objects in the composition's coroutine scope and pass them the
 * holders they read and write. Keyed effects then run startup checks, orientation and paging,
 * register a next/previous broadcast receiver and a player listener, and poll the playback
 * position. The layout stacks the main content and bottom bar, sliding settings, downloads and
 * player panes, and dialogs opened by the show flags. The topmost layer is an MV player, shown
 * while a URL is set.
 */
package com.example.mycompose.ammusic

import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Lyrics survive a configuration change as JSON; the TypeToken keeps the element type for Gson.
private val lyricsSaver = Saver<MutableState<List<LyricLine>>, String>(
    save = { DataManager.gson.toJson(it.value) },
    restore = { mutableStateOf(DataManager.gson.fromJson<List<LyricLine>>(it, LyricLineListType().type)) }
)

// Ids chosen so ApiRepository.getSongUrl maps each one meaningfully for every source
// (Kuwo: 4 -> standard, 8/10 -> high, 14 -> lossless).
private val qualityOptions = listOf(
    QualityUIInfo(4, "标准", "128k", "体积小，节省流量"),
    QualityUIInfo(8, "HQ高品质", "320k", "高品质 MP3"),
    QualityUIInfo(10, "SQ无损", "FLAC", "无损音质"),
    QualityUIInfo(14, "Hi-Res", "Hi-Res", "高解析度音质，体积最大")
)


/**
 * The root screen once the media controller is connected. It owns all app state and hands it to
 * the closure classes that draw the screens and run the work.
 */
@Composable
fun MainApp(
    player: Player,
    currentThemeMode: Int,
    currentDynamicColor: Boolean,
    hapticEnabled: Boolean,
    autoClearHistoryEnabled: Boolean,
    currentLyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    playerCustomBackgroundEnabled: Boolean,
    playerMonetButtonsEnabled: Boolean,
    playerCustomBackgroundUri: String?,
    playerCustomBackgroundBlurEnabled: Boolean,
    onThemeChanged: (Int) -> Unit,
    onDynamicColorChanged: (Boolean) -> Unit,
    onHapticChanged: (Boolean) -> Unit,
    onAutoClearHistoryChanged: (Boolean) -> Unit,
    onLyricAlignChanged: (Int) -> Unit,
    onLyricsBlurChanged: (Boolean) -> Unit,
    onPlayerCustomBackgroundChanged: (Boolean) -> Unit,
    onPlayerMonetButtonsChanged: (Boolean) -> Unit,
    onPlayerCustomBackgroundUriChanged: (String?) -> Unit,
    onPlayerCustomBackgroundBlurChanged: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository per MainApp composition, shared by every task launched below.
    val apiRepo = remember { ApiRepository() }
    // A null versionName becomes "", and that string is what StartupChecks receives.
    val appVersion = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "" }
    // LocalConfiguration changes on rotation, so this value recomposes MainApp and re-keys
    // LeaveLyricsInLandscape.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Navigation
    val screenState = remember { mutableStateOf(ScreenState.MAIN) }
    val currentTab = remember { mutableStateOf(MainTab.DISCOVER) }
    // Search
    val searchQuery = remember { mutableStateOf("") }
    val currentSource = remember { mutableStateOf(MusicSource.TENCENT) }
    // Search paging starts at page 1.
    val searchPage = remember { mutableIntStateOf(1) }
    val hasMoreSearch = remember { mutableStateOf(true) }
    val songList = remember { mutableStateOf(emptyList<SongItem>()) }
    val isSearching = remember { mutableStateOf(false) }
    val isLoadingMoreSearch = remember { mutableStateOf(false) }
    // Libraries
    val favoriteList = remember { mutableStateOf(DataManager.getFavorites(context)) }
    // Loaded once when MainApp enters composition. Favourites, downloads and playlist deletion
    // below write both the stored copy and the state so the screen matches storage.
    val historyList = remember { mutableStateOf(DataManager.getHistorySongs(context)) }
    val downloadList = remember { mutableStateOf(DataManager.getDownloads(context)) }
    val importedPlaylists = remember { mutableStateOf(DataManager.getImportedPlaylists(context)) }
    // The id "favorites" selects the favourites list; any other id names an imported playlist (see
    // the batch download lookup).
    val currentPlaylistId = remember { mutableStateOf("favorites") }
    val hasMorePlaylist = remember { mutableStateOf(true) }
    val isLoadingMorePlaylist = remember { mutableStateOf(false) }
    val playlistToDelete = remember { mutableStateOf<ImportedPlaylist?>(null) }
    val showDeletePlaylistDialog = remember { mutableStateOf(false) }
    // Lists UI
    val discoverListState = rememberLazyListState()
    val favoritesListState = rememberLazyListState()
    val importedPlaylistListState = rememberLazyListState()
    val historyListState = rememberLazyListState()
    // Index of the row being dragged, with its pixel offset below. Null means no drag is in
    // progress.
    val draggingItemIndex = remember { mutableStateOf<Int?>(null) }
    val draggingItemOffset = remember { mutableFloatStateOf(0f) }
    val multiSelectMode = remember { mutableStateOf(false) }
    // Holds song ids, so a selection is matched against whichever list is shown by id.
    val selectedSongs = remember { mutableStateOf(emptySet<Long>()) }
    // Playback, restored from the last session
    val currentSong = remember { mutableStateOf(DataManager.getLastSong(context)) }
    // Queue, queue kind and repeat mode are restored from the last session, like the current song.
    val currentPlaylist = remember { mutableStateOf(DataManager.getLastPlaylist(context)) }
    val isLocalPlaylist = remember { mutableStateOf(DataManager.getIsLocalPlaylist(context)) }
    // Seeded from the player; the player listener keeps it current afterwards.
    val isPlaying = remember { mutableStateOf(player.isPlaying) }
    val currentPos = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val repeatMode = remember { mutableIntStateOf(DataManager.getRepeatMode(context)) }
    // Unlike the other holders, the lyrics are saved through lyricsSaver and so survive activity
    // recreation.
    val parsedLyrics = rememberSaveable(saver = lyricsSaver) { mutableStateOf(emptyList<LyricLine>()) }
    // Id of the song whose row shows a loading mark. Null means no row is loading.
    val loadingSongId = remember { mutableStateOf<Long?>(null) }
    // MV
    val isMvLoading = remember { mutableStateOf(false) }
    val currentMvData = remember { mutableStateOf<MvData?>(null) }
    val showMvQualityDialog = remember { mutableStateOf(false) }
    val mvPlayUrl = remember { mutableStateOf<String?>(null) }
    // Downloads
    val showDownloadDialog = remember { mutableStateOf(false) }
    val isPreparingDownload = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    val downloadingSongName = remember { mutableStateOf<String?>(null) }
    val pendingDownloadSong = remember { mutableStateOf<SongItem?>(null) }
    val pendingBatchDownloadSongs = remember { mutableStateOf(emptyList<SongItem>()) }
    // Update and notice
    val globalUpdateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val showGlobalUpdateDialog = remember { mutableStateOf(false) }
    val noticeInfo = remember { mutableStateOf<NoticeInfo?>(null) }
    val showNoticeDialog = remember { mutableStateOf(false) }
    // Import
    val showImportDialog = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }
    val urlInput = remember { mutableStateOf("") }

    // Returns the Job so callers can follow the load. The task runs in the composition scope, so
    // leaving composition cancels it.
    val playTrack: (SongItem, Boolean) -> Job = { song, isLocal ->
        scope.launch(
            block = PlayTrackTask(
                song, isLocal, context, player, loadingSongId, historyList, apiRepo, currentSong,
                parsedLyrics, favoriteList, currentPlaylist, isLocalPlaylist
            )
        )
    }
    // An index outside the list does nothing: the queue and the kind flag stay as they were.
    val startPlaylist: (List<SongItem>, Int, Boolean) -> Unit = { list, index, isLocal ->
        list.getOrNull(index)?.let { song ->
            currentPlaylist.value = list
            isLocalPlaylist.value = isLocal
            playTrack(song, isLocal)
        }
    }
    // Next and previous wrap around the queue; a song missing from the queue counts as index -1,
    // so next starts at the first song and previous at the last.
    val playNext: () -> Unit = {
        val list = currentPlaylist.value
        if (list.isNotEmpty()) {
            // With 5 songs, index 4 gives (4 + 1) % 5 = 0, back to the first song.
            val index = list.indexOfFirst { it.id == currentSong.value?.id }
            playTrack(list[(index + 1) % list.size], isLocalPlaylist.value)
        }
    }
    val playPrev: () -> Unit = {
        val list = currentPlaylist.value
        if (list.isNotEmpty()) {
            val index = list.indexOfFirst { it.id == currentSong.value?.id }
            // Index 0 or -1 goes to list.size - 1; with 5 songs that is index 4.
            playTrack(list[if (index <= 0) list.size - 1 else index - 1], isLocalPlaylist.value)
        }
    }
    // The query is written here too, so a search started elsewhere (the welcome suggestions) shows
    // in the box and "load more" continues the same query.
    val executeSearch: (String) -> Unit = { query ->
        searchQuery.value = query
        scope.launch(
            block = SearchTask(
                isSearching, searchPage, hasMoreSearch, apiRepo, query, currentSource, songList
            )
        )
    }
    // The MV button marks the row as loading; the MV request does not clear that mark itself.
    val onPlayMv: (SongItem) -> Unit = { song ->
        scope.launch(
            block = FetchMvTask(context, isMvLoading, apiRepo, song, currentMvData, showMvQualityDialog)
        ).invokeOnCompletion { if (loadingSongId.value == song.id) loadingSongId.value = null }
    }
    // The download helper returns null when it cannot start a download, and the dialog then just
    // closes. The preparing flag is cleared first, so with a name set the dialog switches from the
    // spinner to the progress view.
    val performDownload: (SongItem) -> Unit = { song ->
        val downloadId = DownloadHelper.downloadSong(context, song)
        isPreparingDownload.value = false
        if (downloadId == null) {
            showDownloadDialog.value = false
        } else {
            downloadingSongName.value = song.song
            // Reset so the progress view starts at 0% rather than showing the previous download's
            // value.
            downloadProgress.floatValue = 0f
            // Tracking polls the download manager, so it runs off the main thread; the closure
            // switches back to Main for the dialog and toasts.
            scope.launch(
                Dispatchers.IO,
                block = TrackDownloadTask(context, downloadId, downloadProgress, song, showDownloadDialog, downloadList)
            )
        }
    }
    // A pending batch wins. onDownloadSong clears the batch and onBatchDownloadSongs clears the
    // single song, so only one of the two is ever set when the dialog opens.
    val onQualitySelected: (Int) -> Unit = { quality ->
        HapticHelper.playClick(context, hapticEnabled)
        isPreparingDownload.value = true
        if (pendingBatchDownloadSongs.value.isNotEmpty()) {
            // The batch task gets the list as it is now, plus the holders it resets when it ends.
            scope.launch(
                block = BatchDownloadTask(
                    pendingBatchDownloadSongs.value, context, downloadingSongName, apiRepo, quality,
                    isPreparingDownload, showDownloadDialog, downloadList, pendingBatchDownloadSongs,
                    pendingDownloadSong, multiSelectMode, selectedSongs
                )
            )
        } else {
            // performDownload is handed in, so the single-song task can start the actual download
            // once it has a link.
            scope.launch(
                block = SingleDownloadTask(
                    pendingDownloadSong, apiRepo, quality, performDownload, context, isPreparingDownload, showDownloadDialog
                )
            )
        }
    }
    // Clearing the name opens the dialog on the quality choices rather than on a progress view.
    val onDownloadSong: (SongItem) -> Unit = { song ->
        HapticHelper.playClick(context, hapticEnabled)
        pendingDownloadSong.value = song
        pendingBatchDownloadSongs.value = emptyList()
        downloadingSongName.value = null
        showDownloadDialog.value = true
    }
    // Takes the selected songs from the list being shown, in its order.
    val onBatchDownloadSongs: () -> Unit = {
        val shown = when (currentTab.value) {
            MainTab.DISCOVER -> songList.value
            // The "favorites" id means the favourites list; an imported playlist id that no longer
            // matches yields an empty list.
            MainTab.FAVORITES -> if (currentPlaylistId.value == "favorites") favoriteList.value
            else importedPlaylists.value.find { it.id == currentPlaylistId.value }?.songs ?: emptyList()
            MainTab.HISTORY -> historyList.value
            // The local tab contributes nothing, so a batch download from it always ends in the
            // "select songs first" toast.
            MainTab.LOCAL -> emptyList()
        }
        val songs = shown.filter { it.id in selectedSongs.value }
        if (songs.isEmpty()) {
            // Shown when nothing selected appears in the list being shown.
            Toast.makeText(context, "请先选择要下载的歌曲", Toast.LENGTH_SHORT).show()
        } else {
            // Setting the batch clears the single song, and the cleared name opens the dialog on
            // the quality choices.
            pendingBatchDownloadSongs.value = songs
            pendingDownloadSong.value = null
            downloadingSongName.value = null
            showDownloadDialog.value = true
        }
    }
    // Matching is by id. A song already present is removed; otherwise it is prepended, so [B, C]
    // plus A becomes [A, B, C].
    val onToggleFavorite: (SongItem) -> Unit = { song ->
        HapticHelper.playClick(context, hapticEnabled)
        val list = favoriteList.value
        val newList = if (list.any { it.id == song.id }) list.filterNot { it.id == song.id } else listOf(song) + list
        favoriteList.value = newList
        DataManager.saveFavorites(context, newList)
    }
    // Removes the record, deletes the file when one is found, then reloads the list from storage
    // rather than editing it in place.
    val onDeleteDownload: (SongItem) -> Unit = { song ->
        DataManager.removeDownload(context, song.id)
        DownloadHelper.getDownloadedFile(context, song)?.delete()
        downloadList.value = DataManager.getDownloads(context)
    }
    val onClearHistory: () -> Unit = {
        DataManager.clearHistory(context)
        historyList.value = emptyList()
        Toast.makeText(context, "历史记录已清空", Toast.LENGTH_SHORT).show()
    }
    // The document is created with the JSON MIME type. A null uri means the picker was cancelled,
    // and nothing runs.
    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO, block = BackupTask(context, uri, favoriteList, historyList, importedPlaylists))
        }
    }
    // As with backup, a cancelled picker gives null and the restore task, which gets the three
    // library holders, only runs on IO for a real uri.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO, block = RestoreTask(context, uri, favoriteList, historyList, importedPlaylists))
        }
    }

    // Keyed on Unit, so the startup checks run once for the life of MainApp.
    LaunchedEffect(Unit, StartupChecks(context, appVersion, apiRepo, globalUpdateInfo, showGlobalUpdateDialog, noticeInfo, showNoticeDialog))
    // Runs again on every screen change.
    LaunchedEffect(screenState.value, ApplyScreenOrientation(context, screenState))
    LaunchedEffect(isLandscape, LeaveLyricsInLandscape(isLandscape, screenState))
    // Each change of playlist re-keys this effect, which receives the has-more flag.
    LaunchedEffect(currentPlaylistId.value, ResetPlaylistPaging(hasMorePlaylist))
    // The receiver below is created once, so it calls through these holders and always reaches the
    // lambdas of the latest composition.
    val currentPlayNext = rememberUpdatedState(playNext)
    val currentPlayPrev = rememberUpdatedState(playPrev)
    // Keyed on Unit: registered once when MainApp enters composition.
    DisposableEffect(Unit) {
        val receiver = PlaybackCommandReceiver(currentPlayNext, currentPlayPrev)
        val filter = IntentFilter().apply {
            addAction(PlaybackService.ACTION_NEXT)
            addAction(PlaybackService.ACTION_PREVIOUS)
        }
        // Not exported, so only broadcasts sent from within the app reach this receiver.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The last expression of a DisposableEffect is its dispose result. This one is built from
        // the same context and receiver and runs when MainApp leaves composition.
        UnregisterReceiverOnDispose(context, receiver)
    }
    // Keyed on the player: a new player gets a new listener, and the old one is removed from the
    // old player in onDispose.
    DisposableEffect(player) {
        val listener = PlayerStateListener(isPlaying, context, player, playTrack, duration, repeatMode, currentPlaylist, currentSong, isLocalPlaylist)
        player.addListener(listener)
        // Same mapping as the repeat toggle: only a stored repeat one makes the player repeat itself.
        player.repeatMode = if (repeatMode.intValue == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        onDispose { player.removeListener(listener) }
    }
    // Keeps the position current, also while paused, so a seek shows without playing.
    LaunchedEffect(isPlaying.value) {
        // Restarts whenever isPlaying changes and loops every 300 ms for as long as MainApp is
        // composed. Media3 reports an unknown duration as a negative value, so only positive
        // durations are written.
        while (true) {
            currentPos.longValue = player.currentPosition
            if (player.duration > 0) duration.longValue = player.duration
            delay(300)
        }
    }

    // The full player has no Back of its own; the other screens register theirs.
    BackHandler(enabled = screenState.value == ScreenState.FULL_PLAYER) {
        // Back from the full player returns to the main screen.
        screenState.value = ScreenState.MAIN
    }

    // Later children draw on top. The stack runs, bottom to top: scaffold content, mini player and
    // tabs, sliding panes, dialogs, and last the MV player.
    Box(modifier = Modifier.fillMaxSize()) {
        // MainScreenContent returns a function that is called with the scaffold's inner padding.
        Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
            MainScreenContent(
                currentTab, importedPlaylists, currentPlaylistId, favoriteList, context, hapticEnabled,
                screenState, searchQuery, executeSearch, currentSource, searchPage, hasMoreSearch, songList,
                isSearching, startPlaylist, currentSong, isPlaying, historyList, discoverListState,
                favoritesListState, importedPlaylistListState, historyListState, onToggleFavorite, onPlayMv,
                onBatchDownloadSongs, scope, apiRepo, hasMorePlaylist, playlistToDelete,
                showDeletePlaylistDialog, draggingItemIndex, draggingItemOffset, currentPlaylist,
                loadingSongId, isMvLoading, multiSelectMode, selectedSongs, isLoadingMoreSearch,
                isLoadingMorePlaylist
            )(padding)
        }

        // Overlays the bottom of the scaffold content rather than being part of the Scaffold's
        // bottom bar.
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // The mini player appears only once there is a current song, restored or newly played.
            currentSong.value?.let { song ->
                MiniPlayer(
                    song = song,
                    isPlaying = isPlaying.value,
                    onOpen = {
                        HapticHelper.playClick(context, hapticEnabled)
                        screenState.value = ScreenState.FULL_PLAYER
                    },
                    onPlayPause = {
                        HapticHelper.playClick(context, hapticEnabled)
                        // A song restored from the last session has no media item yet, so it is
                        // loaded through playTrack first.
                        if (player.mediaItemCount == 0) playTrack(song, isLocalPlaylist.value)
                        else if (isPlaying.value) player.pause() else player.play()
                    }
                )
            }
            NavigationBar {
                // Tabs appear in MainTab's declaration order.
                MainTab.entries.forEach { tab ->
                    val (label, icon) = when (tab) {
                        MainTab.DISCOVER -> "发现" to Icons.Rounded.Explore
                        MainTab.FAVORITES -> "收藏" to Icons.Rounded.Favorite
                        MainTab.LOCAL -> "本地" to Icons.Rounded.LibraryMusic
                        MainTab.HISTORY -> "历史" to Icons.Rounded.History
                    }
                    NavigationBarItem(
                        selected = currentTab.value == tab,
                        onClick = {
                            HapticHelper.playClick(context, hapticEnabled)
                            currentTab.value = tab
                        },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) }
                    )
                }
            }
        }

        // The initial offset is the pane's full width, so settings slide in from the right edge
        // and leave the same way.
        AnimatedVisibility(
            visible = screenState.value == ScreenState.SETTINGS,
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it }
        ) {
            // The pane is called with the AnimatedVisibility scope.
            SettingsPane(
                currentThemeMode, currentDynamicColor, hapticEnabled, autoClearHistoryEnabled, currentLyricAlign,
                lyricsBlurEnabled, playerCustomBackgroundEnabled, playerMonetButtonsEnabled, playerCustomBackgroundUri,
                playerCustomBackgroundBlurEnabled, onThemeChanged, onDynamicColorChanged, onHapticChanged,
                onAutoClearHistoryChanged, onLyricAlignChanged, onLyricsBlurChanged, onPlayerCustomBackgroundChanged,
                onPlayerMonetButtonsChanged, onPlayerCustomBackgroundUriChanged, onPlayerCustomBackgroundBlurChanged,
                onClearHistory, context, backupLauncher, restoreLauncher, screenState, scope, apiRepo,
                showImportDialog, noticeInfo, showNoticeDialog
            )(this)
        }
        AnimatedVisibility(
            visible = screenState.value == ScreenState.DOWNLOADS,
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it }
        ) {
            // The downloads pane gets startPlaylist, so playing from it replaces the queue.
            DownloadsPane(startPlaylist, onDeleteDownload, context, hapticEnabled, screenState, downloadList, currentSong)(this)
        }
        // The three player states share one sliding pane, so only entering or leaving the group
        // slides. Moves between them inside the group crossfade instead.
        AnimatedVisibility(
            visible = screenState.value == ScreenState.FULL_PLAYER || screenState.value == ScreenState.LYRICS ||
                screenState.value == ScreenState.EQUALIZER,
            enter = slideInVertically { it },
            exit = slideOutVertically { it }
        ) {
            // During a fade both the old and the new state are composed, each PlayerPane drawing
            // its own state.
            Crossfade(targetState = screenState.value, label = "player") { target ->
                PlayerPane(
                    context, currentLyricAlign, lyricsBlurEnabled, playerCustomBackgroundEnabled,
                    playerMonetButtonsEnabled, playerCustomBackgroundUri, playerCustomBackgroundBlurEnabled,
                    hapticEnabled, screenState, player, currentSong, playTrack, playPrev, playNext,
                    onToggleFavorite, onDownloadSong, isPlaying, currentPos, duration, repeatMode,
                    favoriteList, downloadList, parsedLyrics, isLocalPlaylist
                )(target)
            }
        }

        // While an import runs, outside taps and back cannot close the dialog.
        if (showImportDialog.value) {
            AlertDialog(
                onDismissRequest = { if (!isImporting.value) showImportDialog.value = false },
                confirmButton = {
                    ImportConfirmButton(scope, context, hapticEnabled, apiRepo, currentPlaylistId, urlInput, isImporting, importedPlaylists, showImportDialog)()
                },
                dismissButton = { ImportCancelButton(showImportDialog, isImporting)() },
                title = { Text("导入歌单") },
                text = { ImportDialogContent(urlInput, isImporting)() }
            )
        }

        // Copied to a local val so the null check smart-casts it inside the dialog lambdas.
        val toDelete = playlistToDelete.value
        if (showDeletePlaylistDialog.value && toDelete != null) {
            // Both the flag and the chosen playlist are cleared, so a later dialog never shows a
            // stale playlist.
            val closeDelete = {
                showDeletePlaylistDialog.value = false
                playlistToDelete.value = null
            }
            AlertDialog(
                onDismissRequest = closeDelete,
                title = { Text("删除歌单") },
                text = { Text("确定要删除歌单「${toDelete.info.title}」吗？") },
                confirmButton = {
                    TextButton(onClick = {
                        HapticHelper.playClick(context, hapticEnabled)
                        DataManager.removeImportedPlaylist(context, toDelete.id)
                        importedPlaylists.value = importedPlaylists.value.filterNot { it.id == toDelete.id }
                        currentPlaylistId.value = "favorites"
                        closeDelete()
                    }) { Text("删除") }
                },
                dismissButton = { TextButton(onClick = closeDelete) { Text("取消") } }
            )
        }

        // The checks run in order: preparing shows a spinner, a known name shows progress, and
        // anything else shows the quality choices. A batch that sets the name while still
        // preparing therefore shows the spinner with that name.
        if (showDownloadDialog.value) {
            // Read once per composition and shared by the body and the button label.
            val downloadingName = downloadingSongName.value
            // Outside taps cannot close the dialog while a link is being prepared.
            AlertDialog(
                onDismissRequest = { if (!isPreparingDownload.value) showDownloadDialog.value = false },
                title = { Text("选择音质") },
                text = {
                    when {
                        isPreparingDownload.value -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            Text(
                                if (downloadingName != null) "正在处理: $downloadingName" else "正在获取下载链接...",
                                modifier = Modifier.padding(start = 16.dp)
                            )
                        }
                        downloadingName != null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("正在下载: $downloadingName", maxLines = 1, overflow = TextOverflow.Ellipsis)
                            LinearProgressIndicator(progress = { downloadProgress.floatValue }, modifier = Modifier.fillMaxWidth())
                            // Progress 0.427 shows as 42%, because toInt truncates.
                            Text("${(downloadProgress.floatValue * 100).toInt()}%")
                        }
                        else -> Column {
                            // The line only appears for a batch; a single-song download shows just
                            // the options.
                            val batchSize = pendingBatchDownloadSongs.value.size
                            if (batchSize > 0) Text("批量下载 $batchSize 首歌曲", modifier = Modifier.padding(bottom = 8.dp))
                            // Each row passes its quality id to onQualitySelected.
                            qualityOptions.forEach { option ->
                                QualityRow(option.title, option.tag, option.desc) { onQualitySelected(option.id) }
                            }
                        }
                    }
                },
                confirmButton = {
                    if (!isPreparingDownload.value) {
                        // While downloading, this button only hides the dialog. The tracking task
                        // keeps running in the scope, because nothing here cancels it.
                        TextButton(onClick = { showDownloadDialog.value = false }) {
                            Text(if (downloadingName != null) "后台下载" else "取消")
                        }
                    }
                }
            )
        }

        val mvData = currentMvData.value
        if (showMvQualityDialog.value && mvData != null) {
            // A null URL list gives no rows.
            val urls = mvData.urls.orEmpty().sortedWith(MvUrlSizeComparator())
            AlertDialog(
                onDismissRequest = { showMvQualityDialog.value = false },
                title = { Text("选择MV画质") },
                text = {
                    Column {
                        urls.forEachIndexed { index, info ->
                            QualityRow("画质 ${index + 1}", String.format("%.1f MB", info.fileSize / 1024.0 / 1024.0), null) {
                                HapticHelper.playClick(context, hapticEnabled)
                                // Music pauses before the MV starts. Setting mvPlayUrl is what
                                // opens the MV player at the end of the Box.
                                player.pause()
                                showMvQualityDialog.value = false
                                mvPlayUrl.value = info.url
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { showMvQualityDialog.value = false }) { Text("取消") } }
            )
        }

        val update = globalUpdateInfo.value
        if (showGlobalUpdateDialog.value && update != null) {
            // A forced update ignores outside taps and back, and it offers no dismiss button.
            AlertDialog(
                onDismissRequest = { if (!update.force) showGlobalUpdateDialog.value = false },
                title = { Text("发现新版本") },
                text = {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        Text("版本 ${update.version}", fontWeight = FontWeight.Bold)
                        Text(update.content, modifier = Modifier.padding(top = 8.dp))
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        try {
                            // startActivity throws when no app can open the link, and the toast
                            // reports it instead.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)))
                        } catch (e: Exception) {
                            Toast.makeText(context, "无法打开浏览器", Toast.LENGTH_SHORT).show()
                        }
                        // A forced update keeps the dialog up, so the app stays blocked.
                        if (!update.force) showGlobalUpdateDialog.value = false
                    }) { Text("立即更新") }
                },
                dismissButton = if (update.force) null else {
                    { TextButton(onClick = { showGlobalUpdateDialog.value = false }) { Text("稍后再说") } }
                }
            )
        }

        val notice = noticeInfo.value
        if (showNoticeDialog.value && notice != null) {
            // Closing with the confirm button only hides the notice. The other button also stores
            // the notice's date as dismissed.
            AlertDialog(
                onDismissRequest = { showNoticeDialog.value = false },
                title = { Text(notice.title) },
                text = { Text(notice.content, modifier = Modifier.verticalScroll(rememberScrollState())) },
                confirmButton = { TextButton(onClick = { showNoticeDialog.value = false }) { Text("知道了") } },
                dismissButton = {
                    TextButton(onClick = {
                        DataManager.setNoticeDismissed(context, notice.date)
                        showNoticeDialog.value = false
                    }) { Text("不再提示") }
                }
            )
        }

        // Composed last, so the MV player covers every other layer. Its callback clears the URL,
        // which removes it.
        mvPlayUrl.value?.let { url ->
            MvPlayerScreen(url) { mvPlayUrl.value = null }
        }
    }
}

/**
 * The whole card opens the full player. The play button handles its own taps.
 */
@Composable
private fun MiniPlayer(song: SongItem, isPlaying: Boolean, onOpen: () -> Unit, onPlayPause: () -> Unit) {
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 4.dp
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // No image loader is available, so the cover is a placeholder icon.
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.MusicNote, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            // weight(1f) lets the titles take the width left over and ellipsise, so the play
            // button is never pushed off the row.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(song.song, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    song.singer,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(onClick = onPlayPause) {
                Icon(
                    if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放"
                )
            }
        }
    }
}

// One tappable option of the download-quality and MV-quality dialogs.
@Composable
private fun QualityRow(title: String, tag: String, desc: String?, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple is rounded. Padding comes after it, so the padded
    // area is tappable too.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(
                tag,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        // The MV dialog passes null, so its rows show only the title and the size tag.
        if (desc != null) {
            Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
