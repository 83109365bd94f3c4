/*
 * Plays one song as a suspend task: it marks the song as loading, resolves a playable Uri, loads
 * lyrics, then publishes the song and lyrics to the shared Compose states and starts the player.
 * For online songs it first records the song in history and, when the network returned fuller
 * details, swaps that version into favorites, history and the current playlist. The url lookup and
 * lyric loading run one after the other on the IO dispatcher, and each turns its own failures into
 * null or empty results, so only a missing url stops playback. The loading mark is cleared however
 * the task ends.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 播放指定歌曲：解析播放链接、加载歌词、更新当前歌曲并开始播放。
 */
internal class PlayTrackTask(
    private val song: SongItem,
    private val isLocal: Boolean,
    private val context: Context,
    private val player: Player,
    private val loadingSongId: MutableState<Long?>,
    private val historyList: MutableState<List<SongItem>>,
    private val apiRepo: ApiRepository,
    private val currentSong: MutableState<SongItem?>,
    private val parsedLyrics: MutableState<List<LyricLine>>,
    private val favoriteList: MutableState<List<SongItem>>,
    private val currentPlaylist: MutableState<List<SongItem>>,
    private val isLocalPlaylist: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Set before any work so the UI can show this song as loading until the finally block
        // clears it.
        loadingSongId.value = song.id

        // History is updated for online songs even if no url is found later; local files never
        // enter it here.
        if (!isLocal) {
            DataManager.addToHistory(context, song)
            historyList.value = DataManager.getHistorySongs(context)
        }

        try {
            // 第一步：获取播放链接
            val playUrl = prepareSongUrlSuspend(song, isLocal, context, apiRepo)
            // Non-null only when the url came from a network fetch; local and downloaded files
            // leave it null.
            val detailedSong = playUrl.fetchedSong

            // 第二步：获取歌词
            val rawParsedLyrics = fetchLyricsSuspend(song, isLocal, apiRepo)

            // 第三步：执行播放或处理失败
            if (playUrl.url == null) {
                // A null url means the local file is missing or, for an online song, neither a
                // downloaded copy nor a fetch produced one.
                val msg = if (isLocal) "本地文件不存在或已损坏" else "无法获取播放链接，请检查网络"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } else {
                // 第四步：更新状态、同步详情并播放
                applySongAndPlaySuspend(
                    song,
                    isLocal,
                    detailedSong,
                    playUrl,
                    rawParsedLyrics,
                    currentSong,
                    parsedLyrics,
                    player,
                    context,
                    favoriteList,
                    historyList,
                    currentPlaylist,
                    isLocalPlaylist
                )
            }
        } catch (e: Exception) {
            // Catches failures outside the helpers' own catches, such as those raised while
            // applying the song or starting the player.
            e.printStackTrace()
            Toast.makeText(context, "播放出错: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            loadingSongId.value = null
        }
    }
}

// ────────────────────────────────────────────────────────────────────────────────
// 帮助函数 1：准备播放 URL（支持本地、已下载、在线抓取）
// ────────────────────────────────────────────────────────────────────────────────
private data class PrepareUrlResult(
    val fetchedSong: SongItem?,
    val url: Uri?
)

/**
 * Tries sources in order: a local song's stored path; otherwise a downloaded copy; and only if
 * that does not exist, a network fetch. A fetch error is printed and leaves both results null.
 */
private suspend fun prepareSongUrlSuspend(
    song: SongItem,
    isLocal: Boolean,
    context: Context,
    apiRepo: ApiRepository
): PrepareUrlResult {
    var fetchedSong: SongItem? = null
    var finalUrl: Uri? = null

    if (isLocal) {
        val localFile = File(song.url ?: "")
        if (localFile.exists()) finalUrl = Uri.fromFile(localFile)
    } else {
        val downloadedFile = DownloadHelper.getDownloadedFile(context, song)
        if (downloadedFile?.exists() == true) {
            finalUrl = Uri.fromFile(downloadedFile)
        } else {
            try {
                fetchedSong = withContext(Dispatchers.IO, FetchSongUrl(apiRepo, song))
                // Spaces are escaped before parsing, so "a b.mp3" becomes "a%20b.mp3"; a fetched
                // song without a url gives a null Uri.
                finalUrl = fetchedSong?.url?.replace(" ", "%20")?.let { Uri.parse(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    return PrepareUrlResult(fetchedSong, finalUrl)
}

// ────────────────────────────────────────────────────────────────────────────────
// 帮助函数 2：获取歌词（本地或在线）
// ────────────────────────────────────────────────────────────────────────────────
private suspend fun fetchLyricsSuspend(
    song: SongItem,
    isLocal: Boolean,
    apiRepo: ApiRepository
): List<LyricLine> {
    // Any exception yields an empty list, so missing lyrics never block playback.
    return try {
        // A local song with no stored path falls through to the online lyric fetch below.
        if (isLocal && !song.url.isNullOrEmpty()) {
            val localLrc = withContext(Dispatchers.IO, ReadLocalLyrics(song))
            // Local lyric text that is null or empty gives an empty list instead of being parsed.
            if (localLrc.isNullOrEmpty()) emptyList()
            else LyricParser.parse(LyricData(localLrc, null, null))
        } else {
            val lyricData = withContext(Dispatchers.IO, FetchLyricData(apiRepo, song))
            LyricParser.parse(lyricData)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}

// ────────────────────────────────────────────────────────────────────────────────
// 帮助函数 3：应用数据并开始播放
// ────────────────────────────────────────────────────────────────────────────────
private suspend fun applySongAndPlaySuspend(
    song: SongItem,
    isLocal: Boolean,
    detailedSong: SongItem?,
    playUrl: PrepareUrlResult,
    parsedLyrics: List<LyricLine>,
    currentSong: MutableState<SongItem?>,
    parsedLyricsState: MutableState<List<LyricLine>>,
    player: Player,
    context: Context,
    favoriteList: MutableState<List<SongItem>>,
    historyList: MutableState<List<SongItem>>,
    currentPlaylist: MutableState<List<SongItem>>,
    isLocalPlaylist: MutableState<Boolean>
) {
    // 处理本地封面，或合并在线获取的歌曲详情
    var initialSong = if (isLocal && !song.url.isNullOrEmpty()) {
        // Reads embedded cover art off the main thread; a null or blank result keeps the song's
        // own cover.
        val localCover = withContext(Dispatchers.IO, ExtractLocalCover(context, song))
        if (!localCover.isNullOrBlank()) song.copy(cover = localCover) else song
    } else {
        (detailedSong ?: song).copy(
            mid = song.mid,
            source = song.source,
            kuwoQuery = song.kuwoQuery,
            kuwoPage = song.kuwoPage,
            kuwoIndex = song.kuwoIndex
        )
    }

    // In the online case initialSong keeps the original entry's mid, source and kuwo fields over
    // the fetched ones, so the played song keeps the identity it was picked with.
    currentSong.value = initialSong
    parsedLyricsState.value = parsedLyrics

    // 用在线详情替换收藏、历史和当前播放列表中的同一首歌
    if (detailedSong != null && !isLocal) {
        // Unlike initialSong, only mid and source come from the original here; every other field,
        // the kuwo ones included, comes from the fetch.
        val normalizedFetchedSong = detailedSong.copy(mid = song.mid, source = song.source)

        // Only the first entry with the same id is replaced; a new list is assigned so the state
        // registers the change, and favorites are then saved.
        val favIndex = favoriteList.value.indexOfFirst { it.id == normalizedFetchedSong.id }
        if (favIndex != -1) {
            val newFavList = favoriteList.value.toMutableList()
            newFavList[favIndex] = normalizedFetchedSong
            favoriteList.value = newFavList
            DataManager.saveFavorites(context, newFavList)
        }

        val histIndex = historyList.value.indexOfFirst { it.id == normalizedFetchedSong.id }
        if (histIndex != -1) {
            val newHistList = historyList.value.toMutableList()
            newHistList[histIndex] = normalizedFetchedSong
            historyList.value = newHistList
            DataManager.saveHistory(context, newHistList)
        }

        // The queue is not saved separately here; the saveLastState call at the end stores it.
        val plIndex = currentPlaylist.value.indexOfFirst { it.id == normalizedFetchedSong.id }
        if (plIndex != -1) {
            val newPlList = currentPlaylist.value.toMutableList()
            newPlList[plIndex] = normalizedFetchedSong
            currentPlaylist.value = newPlList
        }
    }

    val current = initialSong
    val metadata = MediaMetadata.Builder()
        .setTitle(current.song)
        .setArtist(current.singer)
        .setArtworkUri(if (current.cover.isNotEmpty()) Uri.parse(current.cover) else Uri.EMPTY)
        .build()

    // setMediaItem replaces whatever the player held, so it plays this one song; an empty cover
    // gives Uri.EMPTY as artwork.
    val mediaItem = MediaItem.Builder().setUri(playUrl.url).setMediaMetadata(metadata).build()
    player.setMediaItem(mediaItem)
    player.prepare()
    // The last-state save that follows runs after play starts and uses the queue as updated above.
    player.play()

    // 保存最后播放状态
    DataManager.saveLastState(context, current, currentPlaylist.value, isLocalPlaylist.value)
}
