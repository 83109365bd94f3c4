/*
 * Runs the app's single activity. On launch it first looks in private shared preferences for a
 * stored crash log; if one is there, it shows only the crash screen. Otherwise it installs a
 * process-wide handler that saves any uncaught stack trace under that same key, starts an
 * asynchronous MediaController connection to PlaybackService, and builds the Compose UI. Every
 * user setting is loaded once from DataManager into Compose state. Each setting's callback updates
 * that state, persists the value through DataManager and, except for the background URI, plays a
 * haptic click. onDestroy releases the controller future at most once.
 */
package com.example.mycompose.ammusic

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.example.mycompose.ammusic.ui.theme.ComposeEmptyActivityTheme
import com.google.common.util.concurrent.ListenableFuture
import java.io.PrintWriter
import java.io.StringWriter

class MainActivity : ComponentActivity() {

    /**
     * Assigned only in the normal launch path of onCreate; it stays null when the crash screen is
     * shown instead.
     */
    internal var controllerFuture: ListenableFuture<MediaController>? = null
    internal var mediaController: MediaController? = null
    /**
     * Set before the release runs, so a second pass through onDestroy skips the whole block.
     */
    internal var controllerReleased = false

    override fun onDestroy() {
        if (!controllerReleased) {
            controllerReleased = true
            // A null future, as in the crash-screen path, releases nothing; an
            // IllegalArgumentException from the release is swallowed and any other failure is
            // rethrown.
            runCatching { controllerFuture?.let { MediaController.releaseFuture(it) } }
                .onFailure {
                    if (it !is IllegalArgumentException) throw it
                }
            mediaController = null
            controllerFuture = null
        }
        // Runs whether or not the release block ran or failed.
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // ================= 拦截捕获 App 内部闪退 =================
        val sharedPrefs = getSharedPreferences("am_crash_prefs", Context.MODE_PRIVATE)
        // A null result means no crash has been recorded since the key was last cleared.
        val logs = sharedPrefs.getString("crash_log", null)

        // 如果检测到之前有崩溃记录，直接显示报错界面并返回，不再执行下面播放器的代码。
        if (logs != null) {
            setContent {
                // CrashScreenContent returns a composable, which is invoked at once; it also
                // receives the preferences object.
                CrashScreenContent(logs, this@MainActivity, sharedPrefs)()
            }
            // Returning here skips both the crash handler and the controller connection, so
            // controllerFuture stays null for this activity instance.
            return
        }

        // The previous handler is captured before being replaced, so the usual crash handling
        // still runs after the log is saved.
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            throwable.printStackTrace(pw)
            // The full stack trace text, which becomes the crash_log value read on the next
            // launch.
            val errorLog = sw.toString()
            // 使用 commit() 同步立刻写入，进程随后可能被结束。
            sharedPrefs.edit().putString("crash_log", errorLog).commit()

            // If there was no previous handler, nothing runs after the log is written.
            defaultExceptionHandler?.uncaughtException(thread, throwable)
        }

        // The token points at PlaybackService in this package; buildAsync returns at once, and the
        // connection completes later through the future.
        val sessionToken = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()

        setContent {
            val context = LocalContext.current
            // 先读取主题模式，跟随系统时只把当前系统深浅色状态交给 Compose 主题。
            val themeMode = remember { mutableIntStateOf(DataManager.getThemeMode(context)) }
            val dynamicTheme = remember { mutableStateOf(DataManager.isDynamicColor(context)) }
            val hapticEnabled = remember { mutableStateOf(DataManager.isHapticEnabled(context)) }
            val autoClearHistoryEnabled = remember { mutableStateOf(DataManager.isAutoClearEnabled(context)) }
            val lyricAlign = remember { mutableIntStateOf(DataManager.getLyricAlign(context)) }
            val lyricsBlurEnabled = remember { mutableStateOf(DataManager.isLyricsBlurEnabled(context)) }
            // 背景偏好进入 Compose 状态后，内容可直接读取并触发重组。
            val playerCustomBackgroundEnabled = remember { mutableStateOf(DataManager.isPlayerCustomBackgroundEnabled(context)) }
            val playerMonetButtonsEnabled = remember { mutableStateOf(DataManager.isPlayerMonetButtonsEnabled(context)) }
            val playerCustomBackgroundUri = remember { mutableStateOf(DataManager.getPlayerCustomBackgroundUri(context)) }
            val playerCustomBackgroundBlurEnabled = remember { mutableStateOf(DataManager.isPlayerCustomBackgroundBlurEnabled(context)) }

            // Mode 1 forces light and mode 2 forces dark; any other value, for example 0, uses the
            // system's current dark-mode setting.
            val isDarkTheme = when (themeMode.intValue) {
                1 -> false
                2 -> true
                else -> isSystemInDarkTheme()
            }

            // Keyed on context, so every callback lambda stays the same object across
            // recompositions. Each one reads hapticEnabled.value when it is called, so the click
            // follows the latest setting.
            val onThemeModeChange = remember(context) {
                { mode: Int ->
                    themeMode.intValue = mode
                    DataManager.setThemeMode(context, mode)
                    HapticHelper.playClick(context, hapticEnabled.value)
                }
            }
            val onDynamicThemeChange = remember(context) {
                { enabled: Boolean ->
                    dynamicTheme.value = enabled
                    DataManager.setDynamicColor(context, enabled)
                    HapticHelper.playClick(context, hapticEnabled.value)
                }
            }
            val onHapticChange = remember(context) {
                { enabled: Boolean ->
                    hapticEnabled.value = enabled
                    DataManager.setHapticEnabled(context, enabled)
                    // Passes true rather than the stored flag, so a click is requested even when
                    // haptics have just been turned off.
                    HapticHelper.playClick(context, true)
                }
            }
            val onAutoClearHistoryChange = remember(context) {
                { enabled: Boolean ->
                    autoClearHistoryEnabled.value = enabled
                    DataManager.setAutoClearEnabled(context, enabled)
                    HapticHelper.playClick(context, hapticEnabled.value)
                }
            }
            val onLyricAlignChange = remember(context) {
                { align: Int ->
                    lyricAlign.intValue = align
                    DataManager.setLyricAlign(context, align)
                    HapticHelper.playClick(context, hapticEnabled.value)
                }
            }
            val onLyricsBlurChange = remember(context) {
                { enabled: Boolean ->
                    lyricsBlurEnabled.value = enabled
                    DataManager.setLyricsBlurEnabled(context, enabled)
                    HapticHelper.playClick(context, hapticEnabled.value)
                }
            }
            val onPlayerCustomBackgroundChange = remember(context) {
                { enabled: Boolean ->
                    playerCustomBackgroundEnabled.value = enabled
                    DataManager.setPlayerCustomBackgroundEnabled(context, enabled)
                    HapticHelper.playClick(context, hapticEnabled.value)
                }
            }
            val onPlayerMonetButtonsChange = remember(context) {
                { enabled: Boolean ->
                    playerMonetButtonsEnabled.value = enabled
                    DataManager.setPlayerMonetButtonsEnabled(context, enabled)
                    HapticHelper.playClick(context, hapticEnabled.value)
                }
            }
            // Unlike the other callbacks, this plays no click, and a null URI is stored as given.
            val onPlayerCustomBackgroundUriChange = remember(context) {
                { uri: String? ->
                    playerCustomBackgroundUri.value = uri
                    DataManager.setPlayerCustomBackgroundUri(context, uri)
                }
            }
            val onPlayerCustomBackgroundBlurChange = remember(context) {
                { enabled: Boolean ->
                    playerCustomBackgroundBlurEnabled.value = enabled
                    DataManager.setPlayerCustomBackgroundBlurEnabled(context, enabled)
                    HapticHelper.playClick(context, hapticEnabled.value)
                }
            }

            // The dark flag and dynamic colour both come from state, so changing either through
            // its callback recomposes the theme.
            ComposeEmptyActivityTheme(darkTheme = isDarkTheme, dynamicColor = dynamicTheme.value) {
                // AppContent receives each state holder together with its change callback and
                // returns a composable, which is invoked immediately inside the theme.
                AppContent(
                    this@MainActivity,
                    themeMode,
                    dynamicTheme,
                    hapticEnabled,
                    autoClearHistoryEnabled,
                    lyricAlign,
                    lyricsBlurEnabled,
                    playerCustomBackgroundEnabled,
                    playerMonetButtonsEnabled,
                    playerCustomBackgroundUri,
                    playerCustomBackgroundBlurEnabled,
                    onThemeModeChange,
                    onDynamicThemeChange,
                    onHapticChange,
                    onAutoClearHistoryChange,
                    onLyricAlignChange,
                    onLyricsBlurChange,
                    onPlayerCustomBackgroundChange,
                    onPlayerMonetButtonsChange,
                    onPlayerCustomBackgroundUriChange,
                    onPlayerCustomBackgroundBlurChange
                )()
            }
        }
    }
}
