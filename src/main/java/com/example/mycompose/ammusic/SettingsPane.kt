/*
 * Holds the current settings values, their change callbacks and the launchers and shared state the
 * settings page needs, then hands them all to SettingsScreen. invoke builds six click handlers.
 * Each one plays a haptic click first and then launches a document picker, flips a shared
 * MutableState, or loads a notice. Screen switches and dialogs happen wherever the caller reads
 * screenState, showImportDialog and showNoticeDialog. The notice handler reuses an enabled cached
 * notice and otherwise fetches one on the IO dispatcher before opening the dialog.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 设置页内容：构建备份、恢复、导入、下载、返回和公告等回调并渲染 SettingsScreen
internal class SettingsPane(
    private val currentThemeMode: Int,
    private val currentDynamicColor: Boolean,
    private val hapticEnabled: Boolean,
    private val autoClearHistoryEnabled: Boolean,
    private val currentLyricAlign: Int,
    private val lyricsBlurEnabled: Boolean,
    private val playerCustomBackgroundEnabled: Boolean,
    private val playerMonetButtonsEnabled: Boolean,
    private val playerCustomBackgroundUri: String?,
    private val playerCustomBackgroundBlurEnabled: Boolean,
    private val onThemeChanged: (Int) -> Unit,
    private val onDynamicColorChanged: (Boolean) -> Unit,
    private val onHapticChanged: (Boolean) -> Unit,
    private val onAutoClearHistoryChanged: (Boolean) -> Unit,
    private val onLyricAlignChanged: (Int) -> Unit,
    private val onLyricsBlurChanged: (Boolean) -> Unit,
    private val onPlayerCustomBackgroundChanged: (Boolean) -> Unit,
    private val onPlayerMonetButtonsChanged: (Boolean) -> Unit,
    private val onPlayerCustomBackgroundUriChanged: (String?) -> Unit,
    private val onPlayerCustomBackgroundBlurChanged: (Boolean) -> Unit,
    private val onClearHistory: () -> Unit,
    private val context: Context,
    private val backupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val screenState: MutableState<ScreenState>,
    private val scope: CoroutineScope,
    private val apiRepo: ApiRepository,
    private val showImportDialog: MutableState<Boolean>,
    private val noticeInfo: MutableState<NoticeInfo?>,
    private val showNoticeDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The keys are the captured values that may change between compositions. When any of them
        // changes the lambda is rebuilt, so a click always uses the current launcher and haptic
        // flag.
        val onBackup = remember(context, hapticEnabled, backupLauncher) {
            {
                HapticHelper.playClick(context, hapticEnabled)
                // The suggested name carries the epoch milliseconds, e.g.
                // AMmusic_Backup_1700000000000.json, so each backup gets a distinct default name.
                // The chosen Uri arrives in the callback this launcher was registered with.
                backupLauncher.launch(
                    "AMmusic_Backup_${System.currentTimeMillis()}.json"
                )
            }
        }

        val onRestore = remember(context, hapticEnabled, restoreLauncher) {
            {
                HapticHelper.playClick(context, hapticEnabled)
                restoreLauncher.launch(arrayOf("application/json", "*/*"))
            }
        }

        val onImport = remember(context, hapticEnabled) {
            {
                HapticHelper.playClick(context, hapticEnabled)
                // Only sets the flag; the import dialog appears wherever showImportDialog is read.
                showImportDialog.value = true
            }
        }

        val onDownloads = remember(context, hapticEnabled, screenState) {
            {
                HapticHelper.playClick(context, hapticEnabled)
                // The page switch happens where screenState is observed; this handler only writes
                // the new value.
                screenState.value = ScreenState.DOWNLOADS
            }
        }

        val onBack = remember(context, hapticEnabled, screenState) {
            {
                HapticHelper.playClick(context, hapticEnabled)
                screenState.value = ScreenState.MAIN
            }
        }

        // Opens the dialog straight away when an enabled notice is already stored, and fetches one
        // only otherwise.
        val onViewNotice: () -> Unit = remember(context, hapticEnabled, scope, apiRepo) {
            {
                HapticHelper.playClick(context, hapticEnabled)
                val saved = noticeInfo.value
                // A null or disabled saved notice counts as none, so every tap fetches again until
                // an enabled one is stored.
                if (saved == null || !saved.enable) {
                    scope.launch {
                        try {
                            // FetchNoticeOnDemand is the block run on IO. The coroutine then
                            // resumes on the launching scope's dispatcher for the state writes and
                            // toasts.
                            val fetched = withContext(
                                Dispatchers.IO,
                                FetchNoticeOnDemand(apiRepo),
                            )
                            // The notice is stored before the flag is set, so the dialog opens
                            // with the fetched notice already in place. A fetched but disabled
                            // notice is treated like none and is not stored.
                            if (fetched != null && fetched.enable) {
                                noticeInfo.value = fetched
                                showNoticeDialog.value = true
                            } else {
                                Toast.makeText(
                                    context,
                                    "\u6682\u65e0\u7cfb\u7edf\u516c\u544a",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        } catch (e: Exception) {
                            // Any exception from the fetch ends here with a different short toast,
                            // and noticeInfo and the dialog flag stay unchanged.
                            Toast.makeText(
                                context,
                                "\u83b7\u53d6\u516c\u544a\u5931\u8d25",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                } else {
                    // An enabled saved notice opens with no network call.
                    showNoticeDialog.value = true
                }
            }
        }

        // The arguments are positional, so they must follow SettingsScreen's parameter order
        // exactly. The six handlers built above fill its last six slots, onBackupData through
        // onShowNotice.
        SettingsScreen(
            currentThemeMode,
            currentDynamicColor,
            hapticEnabled,
            autoClearHistoryEnabled,
            currentLyricAlign,
            lyricsBlurEnabled,
            playerCustomBackgroundEnabled,
            playerMonetButtonsEnabled,
            playerCustomBackgroundUri,
            playerCustomBackgroundBlurEnabled,
            onThemeChanged,
            onDynamicColorChanged,
            onHapticChanged,
            onAutoClearHistoryChanged,
            onLyricAlignChanged,
            onLyricsBlurChanged,
            onPlayerCustomBackgroundChanged,
            onPlayerMonetButtonsChanged,
            onPlayerCustomBackgroundUriChanged,
            onPlayerCustomBackgroundBlurChanged,
            onClearHistory,
            onBackup,
            onRestore,
            onImport,
            onDownloads,
            onBack,
            onViewNotice,
        )
    }
}
