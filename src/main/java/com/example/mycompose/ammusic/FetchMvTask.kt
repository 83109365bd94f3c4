/*
 * Fetches the MV data for the song's vid on IO. If the data has URLs, it stores them and opens the
 * quality dialog; otherwise it shows a toast. The loading flag is set before the request and
 * cleared in finally, so it also goes false after an exception.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FetchMvTask(
    private val context: Context,
    private val isMvLoading: MutableState<Boolean>,
    private val apiRepo: ApiRepository,
    private val song: SongItem,
    private val currentMvData: MutableState<MvData?>,
    private val showMvQualityDialog: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isMvLoading.value = true
        try {
            val data = withContext(Dispatchers.IO) { apiRepo.getMvData(song.vid) }
            // Data without any URL counts as unavailable, so the dialog never opens with nothing
            // to choose.
            if (data != null && !data.urls.isNullOrEmpty()) {
                currentMvData.value = data
                showMvQualityDialog.value = true
            } else {
                Toast.makeText(context, "无法获取 MV 播放地址", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "获取 MV 失败", Toast.LENGTH_SHORT).show()
        } finally {
            isMvLoading.value = false
        }
    }
}
