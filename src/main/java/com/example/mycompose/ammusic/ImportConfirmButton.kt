/*
 * A click builds an ImportPlaylistTask from the shared dialog states and launches it in the given
 * scope. The task sets isImporting itself, so this button greys out for the length of the request
 * and enables again when the request finishes.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 导入对话框的确认按钮：链接非空且未在导入时可点击，点击后在协程中执行导入
internal class ImportConfirmButton(

    private val scope: CoroutineScope,
    private val context: Context,
    private val hapticEnabled: Boolean,
    private val apiRepo: ApiRepository,
    private val currentPlaylistId: MutableState<String>,
    private val urlInput: MutableState<String>,
    private val isImporting: MutableState<Boolean>,
    private val importedPlaylists: MutableState<List<ImportedPlaylist>>,
    private val showImportDialog: MutableState<Boolean>,

) {
    @Composable
    operator fun invoke() {

        // Only emptiness is checked here. Whitespace-only text still enables the button;
        // ImportPlaylistTask then finds no digits and shows a toast.
        val urlNotEmpty = urlInput.value.isNotEmpty()
        val btnEnabled = urlNotEmpty && !isImporting.value

        // The lambda is rebuilt only when a key changes, such as the haptic setting. The other
        // states are passed as holders, so the task reads their values when it runs, not at
        // composition.
        val onImport: () -> Unit = remember(scope, context, hapticEnabled, apiRepo, currentPlaylistId) {
            {
                scope.launch(
                    block = ImportPlaylistTask(
                        context,
                        isImporting,
                        hapticEnabled,
                        urlInput,
                        apiRepo,
                        importedPlaylists,
                        currentPlaylistId,
                        showImportDialog
                    )
                )
            }
        }

        Button(
            onClick = onImport,
            enabled = btnEnabled,
            content = {
                Text("导入")
            }
        )
    }
}
