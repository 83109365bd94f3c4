/*
 * Renders the settings page and runs the manual update check. Values and callbacks from the caller
 * pass straight through to SettingsContent. The check's four state holders, the app version, the
 * align labels and the background picker are created here and passed to it as well.
 * SettingsContent is rebuilt on every composition and invoked with the Scaffold's content padding.
 */
package com.example.mycompose.ammusic

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings page: a top bar with a back button around [SettingsContent]. The
 * caller passes the settings values and callbacks; the update check, its dialog state and the
 * background picker live here because nothing outside this screen needs them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    currentThemeMode: Int,
    currentDynamicColor: Boolean,
    hapticEnabled: Boolean,
    autoClearHistoryEnabled: Boolean,
    currentLyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    playerCustomBackgroundEnabled: Boolean,
    playerMonetButtonsEnabled: Boolean,
    playerCustomBackgroundUri: String?,
    playerCustomBackgroundBlurEnabled: Boolean,
    onThemeChanged: (Int) -> Unit,
    onDynamicColorChanged: (Boolean) -> Unit,
    onHapticChanged: (Boolean) -> Unit,
    onAutoClearHistoryChanged: (Boolean) -> Unit,
    onLyricAlignChanged: (Int) -> Unit,
    onLyricsBlurChanged: (Boolean) -> Unit,
    onPlayerCustomBackgroundChanged: (Boolean) -> Unit,
    onPlayerMonetButtonsChanged: (Boolean) -> Unit,
    onPlayerCustomBackgroundUriChanged: (String?) -> Unit,
    onPlayerCustomBackgroundBlurChanged: (Boolean) -> Unit,
    onClearHistory: () -> Unit,
    onBackupData: () -> Unit,
    onRestoreData: () -> Unit,
    onImportPlaylist: () -> Unit,
    onManageDownloads: () -> Unit,
    onBack: () -> Unit,
    onShowNotice: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme
    // The repository is created once while the screen stays in composition and is reused across
    // recompositions.
    val apiRepo = remember { ApiRepository() }
    val appVersion = remember(context) {
        // A null versionName becomes an empty string, which is then compared against the server
        // version.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
    // Index 0 is left-aligned, 1 centred, matching the lyric align codes stored by DataManager.
    val alignOptions = remember { listOf("左对齐", "居中") }

    // True from the start of a manual check until its result has been shown.
    val isCheckingUpdate: MutableState<Boolean> = remember { mutableStateOf(false) }
    // The stored setting is read once when the screen enters composition; remember has no key, so
    // later changes to it are not re-read here.
    val autoUpdate: MutableState<Boolean> = remember { mutableStateOf(DataManager.isAutoUpdateEnabled(context)) }
    val showUpdateDialog: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Holds the newer release found by the last manual check. It is only set together with
    // showUpdateDialog.
    val updateInfo: MutableState<UpdateInfo?> = remember { mutableStateOf(null) }

    // A manual check always reports its outcome, unlike the silent check at startup.
    val checkForUpdate: () -> Job = {
        scope.launch {
            isCheckingUpdate.value = true
            // Only the network call runs on IO. The state writes and toasts after it run back on
            // the scope's dispatcher.
            val info = withContext(Dispatchers.IO) { apiRepo.checkUpdate() }
            // The installed version goes first and the server's second, so an equal or older
            // server version falls through to the else branch.
            if (info != null && isNewerVersion(appVersion, info.version)) {
                updateInfo.value = info
                showUpdateDialog.value = true
            } else {
                Toast.makeText(
                    context,
                    if (info == null) "检查更新失败" else "已是最新版本",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Reset only after the outcome is shown, so the flag covers the whole check.
            isCheckingUpdate.value = false
        }
    }

    // A cancelled pick returns null and leaves the current background alone.
    val backgroundPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onPlayerCustomBackgroundUriChanged(it.toString()) }
    }

    // While this screen is composed, system back runs the same onBack as the top-bar arrow.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        },
        content = { p ->
            SettingsContent(
                colorScheme,
                currentThemeMode,
                onThemeChanged,
                alignOptions,
                currentLyricAlign,
                onLyricAlignChanged,
                currentDynamicColor,
                onDynamicColorChanged,
                playerMonetButtonsEnabled,
                onPlayerMonetButtonsChanged,
                hapticEnabled,
                onHapticChanged,
                playerCustomBackgroundUri,
                playerCustomBackgroundEnabled,
                onPlayerCustomBackgroundChanged,
                backgroundPickerLauncher,
                playerCustomBackgroundBlurEnabled,
                onPlayerCustomBackgroundBlurChanged,
                onPlayerCustomBackgroundUriChanged,
                context,
                onBackupData,
                onRestoreData,
                onImportPlaylist,
                autoClearHistoryEnabled,
                onAutoClearHistoryChanged,
                onClearHistory,
                onShowNotice,
                appVersion,
                checkForUpdate,
                onManageDownloads,
                lyricsBlurEnabled,
                onLyricsBlurChanged,
                isCheckingUpdate,
                autoUpdate,
                showUpdateDialog,
                updateInfo
            )(p)
        }
    )
}
