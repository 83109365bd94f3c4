/*
 * Writes the favourites, history and imported playlists to the document at uri as one Gson JSON
 * object with the keys favorites, history and playlists. It then shows a toast saying whether the
 * backup worked. Any exception, including a null output stream, becomes the failure toast carrying
 * the exception's message.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BackupTask(
    private val context: Context,
    private val uri: Uri,
    private val favoriteList: MutableState<List<SongItem>>,
    private val historyList: MutableState<List<SongItem>>,
    private val importedPlaylists: MutableState<List<ImportedPlaylist>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The three lists are read once here, so changes made while writing do not reach the
            // file.
            val all = mapOf<String, Any>("favorites" to favoriteList.value, "history" to historyList.value, "playlists" to importedPlaylists.value)
            val json = com.google.gson.Gson().toJson(all)
            // A null stream from the resolver is reported as a failure, as nothing was written.
            context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) } ?: throw java.io.IOException("无法打开文件")
            // Toasts are posted on the main dispatcher because the task may run on another
            // dispatcher.
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { android.widget.Toast.makeText(context, "备份成功", android.widget.Toast.LENGTH_SHORT).show() }
        } catch(e: Exception) { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { android.widget.Toast.makeText(context, "备份失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show() } }
    }
}
