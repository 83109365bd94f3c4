/*
 * Each song in batchSongs goes through the same steps in order. Its name is shown on the main
 * thread, a playable URL is fetched from apiRepo at the given quality on IO, the download is
 * enqueued through DownloadHelper on IO, and the song is recorded with DataManager once an id
 * comes back. A song with no URL or no download id is counted as skipped and gets its own toast,
 * and the loop moves on to the next song. After the loop, the pending songs, the dialog, the
 * preparing flag and any multi-select state are cleared on the main thread.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads the batch one song at a time, then resets the download UI state and reports the counts.
internal class BatchDownloadTask(
    private val batchSongs: List<SongItem>,
    private val context: Context,
    private val downloadingSongNameState: MutableState<String?>,
    private val apiRepo: ApiRepository,
    private val quality: Int,
    private val isPreparingDownloadState: MutableState<Boolean>,
    private val showDownloadDialogState: MutableState<Boolean>,
    private val downloadListState: MutableState<List<SongItem>>,
    private val pendingBatchDownloadSongsState: MutableState<List<SongItem>>,
    private val pendingDownloadSongState: MutableState<SongItem?>,
    private val multiSelectModeState: MutableState<Boolean>,
    private val selectedSongsState: MutableState<Set<Long>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var successCount = 0
        var skippedCount = 0
        // Songs are handled strictly one after another. Each song adds to exactly one counter, so
        // for five songs where two have no link, the toast reads 3 succeeded and 2 skipped.
        for (songToDownload in batchSongs) {
            withContext(
                Dispatchers.Main,
                ShowDownloadingSongName(songToDownload, downloadingSongNameState)
            )
            val fullSong = withContext(Dispatchers.IO) {
                apiRepo.getSongUrl(songToDownload, quality)
            }
            if (fullSong?.url != null) {
                // The fetched cover and source win unless blank. If both the fetched and the
                // original source are blank, the source falls back to MusicSource.TENCENT.value.
                val songForDownload = songToDownload.copy(
                    url = fullSong.url,
                    cover = fullSong.cover.ifBlank { songToDownload.cover },
                    source = fullSong.source
                        .ifBlank { songToDownload.source }
                        .ifBlank { MusicSource.TENCENT.value }
                )
                val downloadId = withContext(Dispatchers.IO) {
                    DownloadHelper.downloadSong(context, songForDownload)
                }
                // A song is added to the stored downloads only when DownloadHelper returns an id.
                if (downloadId != null) {
                    successCount++
                    DataManager.addDownload(context, songForDownload)
                } else {
                    skippedCount++
                    withContext(
                        Dispatchers.Main,
                        ToastDownloadSkipped(context, songToDownload)
                    )
                }
            } else {
                skippedCount++
                withContext(
                    Dispatchers.Main,
                    ToastNoDownloadLink(context, songToDownload)
                )
            }
        }

        withContext(Dispatchers.Main) {
            isPreparingDownloadState.value = false
            showDownloadDialogState.value = false
            // The list is reloaded from DataManager, so it includes the songs recorded during the
            // loop.
            downloadListState.value = DataManager.getDownloads(context)
            pendingBatchDownloadSongsState.value = emptyList()
            pendingDownloadSongState.value = null
            // Selection is cleared only if multi-select was on; a single-song batch leaves it
            // untouched.
            if (multiSelectModeState.value) {
                multiSelectModeState.value = false
                selectedSongsState.value = emptySet()
            }
            Toast.makeText(
                context,
                "批量下载已提交：成功 $successCount 首，跳过 $skippedCount 首",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
