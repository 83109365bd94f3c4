/*
 * Restores favourites, history and imported playlists from a backup JSON file at a content URI.
 * The file is read as UTF-8 text, parsed as one JSON object, and each of the three keys is decoded
 * with Gson into a list; a missing key gives an empty list, so an absent section clears that data.
 * On the main thread the states are then replaced and each list saved through DataManager before a
 * success toast. Any exception while reading, parsing or saving shows a failure toast instead, and
 * states already assigned stay as they are.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.io.InputStreamReader

import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreTask(
    private val context: Context,
    private val uri: Uri,
    private val favoriteList: MutableState<List<SongItem>>,
    private val historyList: MutableState<List<SongItem>>,
    private val importedPlaylists: MutableState<List<ImportedPlaylist>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val inputStream = context.contentResolver.openInputStream(uri)
            val json = inputStream?.use { stream ->
                val reader = InputStreamReader(stream, Charsets.UTF_8).buffered()
                reader.readText()
            }
            // A missing stream ends the restore silently
            if (json != null) {
                val jsonObject = JsonParser().parse(json).asJsonObject
                val gson = Gson()
                // The anonymous TypeToken subclasses keep the generic element type, so Gson builds
                // SongItem and ImportedPlaylist objects rather than untyped maps.
                val songListType = object : TypeToken<List<SongItem>>() {}.type
                val playlistType = object : TypeToken<List<ImportedPlaylist>>() {}.type

                // toString() re-serialises the element so Gson can decode it with the generic list
                // type built above.
                val restoredFavorites: List<SongItem> = if (jsonObject.has("favorites")) gson.fromJson(jsonObject["favorites"].toString(), songListType) else emptyList()
                val restoredHistory: List<SongItem> = if (jsonObject.has("history")) gson.fromJson(jsonObject["history"].toString(), songListType) else emptyList()
                val restoredPlaylists: List<ImportedPlaylist> = if (jsonObject.has("playlists")) gson.fromJson(jsonObject["playlists"].toString(), playlistType) else emptyList()

                // States and toasts are touched on Main; the reading and parsing above run in the
                // context this coroutine was launched in.
                withContext(Dispatchers.Main) {
                    favoriteList.value = restoredFavorites
                    historyList.value = restoredHistory
                    importedPlaylists.value = restoredPlaylists

                    // 保存恢复的数据
                    DataManager.saveFavorites(context, restoredFavorites)
                    DataManager.saveHistory(context, restoredHistory)
                    DataManager.saveImportedPlaylists(context, restoredPlaylists)

                    Toast.makeText(context, "恢复成功", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // The failure toast also needs Main, since the exception may come from the reading
            // done off the main thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "恢复失败: 文件格式不正确或已损坏", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
