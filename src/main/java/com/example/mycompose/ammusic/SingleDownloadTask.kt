/*
 * Resolves a download URL for the pending song at the chosen quality on the IO dispatcher. On
 * success it starts the download on Main with a merged SongItem. On failure it clears the
 * preparing and dialog flags on Main and shows a toast saying no link is available for that
 * quality.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SingleDownloadTask(
    private val pendingDownloadSong: MutableState<SongItem?>,
    private val apiRepo: ApiRepository,
    private val quality: Int,
    private val performDownload: (SongItem) -> Unit,
    private val context: Context,
    private val isPreparingDownload: MutableState<Boolean>,
    private val showDownloadDialog: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val pendingSong = pendingDownloadSong.value
        // With no pending song the request is skipped, fetchedSong stays null, and the failure
        // branch runs.
        val fetchedSong = pendingSong?.let { song ->
            withContext(Dispatchers.IO) {
                apiRepo.getSongUrl(song, quality)
            }
        }

        // A non-null fetchedSong already implies a pending song, but both checks are needed so
        // that both values smart-cast.
        if (fetchedSong?.url != null && pendingSong != null) {
            // Blank values from the resolved song fall back to the pending song's values
            val downloadSource = fetchedSong.source.ifBlank {
                // E.g. a fetched source "" and a pending source "" give MusicSource.TENCENT.value,
                // while a fetched "" and a pending "kuwo" give "kuwo".
                pendingSong.source.ifBlank { MusicSource.TENCENT.value }
            }
            // Only cover, url and source change; id, title, singer and every other field keep the
            // pending song's values.
            val songWithUrl = pendingSong.copy(
                cover = fetchedSong.cover.ifBlank { pendingSong.cover },
                url = fetchedSong.url,
                source = downloadSource,
            )
            withContext(
                Dispatchers.Main,
                StartDownload(performDownload, songWithUrl),
            )
        } else {
            withContext(Dispatchers.Main) {
                isPreparingDownload.value = false
                showDownloadDialog.value = false
                Toast.makeText(context, "无法获取该音质的下载链接", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
