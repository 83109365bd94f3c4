package com.example.mycompose.ammusic

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a playlist from the dialog's link or id: fetches its first page, stores it, selects it
 * and closes the dialog.
 */
internal class ImportPlaylistTask(
    private val context: Context,
    private val isImporting: MutableState<Boolean>,
    private val hapticEnabled: Boolean,
    private val urlInput: MutableState<String>,
    private val apiRepo: ApiRepository,
    private val importedPlaylists: MutableState<List<ImportedPlaylist>>,
    private val currentPlaylistId: MutableState<String>,
    private val showImportDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs in a coroutine launched by the confirm button. The flag and state writes happen back on
     * the launching dispatcher after the IO call.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The confirm button has no haptic of its own, so the tap is felt here.
        HapticHelper.playClick(context, hapticEnabled)

        val playlistId = parsePlaylistId(urlInput.value)
        if (playlistId == null) {
            Toast.makeText(context, "无法识别歌单链接", Toast.LENGTH_SHORT).show()
            return
        }

        // The flag is set only after the id parses, so an unrecognised link shows its toast
        // without the spinner flashing.
        isImporting.value = true
        try {
            val data = withContext(Dispatchers.IO) {
                apiRepo.getPlaylist(playlistId)
            }
            // A playlist without songs counts as a failure, so no empty chip gets added.
            if (data != null && data.list.isNotEmpty()) {
                val playlist = ImportedPlaylist(playlistId, data.info, data.list)
                DataManager.addImportedPlaylist(context, playlist)
                // Read back from storage, which has already replaced an older copy of the same id.
                importedPlaylists.value = DataManager.getImportedPlaylists(context)
                currentPlaylistId.value = playlistId
                showImportDialog.value = false
                // The link is cleared only on success, so after a failure the same text stays in
                // the field for a retry.
                urlInput.value = ""
                Toast.makeText(context, "导入成功", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "导入失败", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // The finally block clears the flag when getPlaylist throws or the coroutine is
            // cancelled too, so the dialog is not left locked.
            isImporting.value = false
        }
    }

    /**
     * Accepts a plain id, a link with an id=NNN parameter, or any link ending in a number (the
     * last run of digits is taken). Returns null when the text holds no digits.
     */
    private fun parsePlaylistId(input: String): String? {
        val text = input.trim()
        // The isNotEmpty check is needed because all() is true for an empty string.
        if (text.isNotEmpty() && text.all { it.isDigit() }) return text
        // For text ending in "?id=123&u=9" this gives "123", not the last digit run "9".
        Regex("[?&]id=(\\d+)").find(text)?.let { return it.groupValues[1] }
        // As a fallback, "list/456/share7" gives "7". Text with no digits gives null.
        return Regex("\\d+").findAll(text).lastOrNull()?.value
    }
}
