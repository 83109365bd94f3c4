/*
 * Coroutine body that shows a short toast with a fixed message followed by the pending song's
 * title.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class ToastDownloadSkipped(
    private val context: Context,
    private val pendingSong: SongItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "跳过无法下载歌曲：${pendingSong.song}", Toast.LENGTH_SHORT).show()
    }
}
