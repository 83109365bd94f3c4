/*
 * Follows one download by its id through DownloadHelper.trackDownload, writing each progress value
 * into downloadProgress. When tracking returns, it closes the download dialog on the main thread
 * and reports the result.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TrackDownloadTask(
    private val context: Context,
    private val downloadId: Long,
    private val downloadProgress: MutableFloatState,
    private val song: SongItem,
    private val showDownloadDialog: MutableState<Boolean>,
    private val downloadList: MutableState<List<SongItem>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val success = DownloadHelper.trackDownload(
            context = context,
            downloadId = downloadId,
            onProgress = { progress -> downloadProgress.floatValue = progress },
        )
        // The toasts and the Compose state are touched on Dispatchers.Main, whatever dispatcher
        // the tracking ran on.
        withContext(Dispatchers.Main) {
            // The dialog closes on both success and failure.
            showDownloadDialog.value = false
            if (success) {
                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show()
                // The song is stored first and the list is then read back from DataManager, so
                // downloadList mirrors what was saved.
                DataManager.addDownload(context, song)
                downloadList.value = DataManager.getDownloads(context)
            } else {
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
