/*
 * Coroutine body that shows a short toast with a fixed message followed by the title of the
 * pending song.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class ToastNoDownloadLink(
    private val context: Context,
    private val pendingSong: SongItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "无法获取下载链接，已跳过：${pendingSong.song}", Toast.LENGTH_SHORT).show()
    }
}
