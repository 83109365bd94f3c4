/*
 * Builds the app's root UI. It waits on the activity's media controller future, then gives the
 * connected controller to the activity and to a Compose state. It runs a notification-permission
 * request and draws PlayerReadyContent on a full-screen background surface. The settings states
 * and their update callbacks pass through unchanged, so the screens below read and write the
 * activity's own state. The player state starts as null and only becomes the controller after the
 * future completes, so content that reads it must handle the case where the controller has not
 * connected yet.
 */
package com.example.mycompose.ammusic

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.media3.common.Player
import com.google.common.util.concurrent.MoreExecutors

/**
 * Root composable content created in MainActivity.onCreate.
 */
internal class AppContent(
    private val activity: MainActivity,
    private val themeMode: MutableIntState,
    private val dynamicColor: MutableState<Boolean>,
    private val hapticEnabled: MutableState<Boolean>,
    private val autoClearHistoryEnabled: MutableState<Boolean>,
    private val lyricAlign: MutableIntState,
    private val lyricsBlurEnabled: MutableState<Boolean>,
    private val playerCustomBackgroundEnabled: MutableState<Boolean>,
    private val playerMonetButtonsEnabled: MutableState<Boolean>,
    private val playerCustomBackgroundUri: MutableState<String?>,
    private val playerCustomBackgroundBlurEnabled: MutableState<Boolean>,
    private val updateTheme: (Int) -> Unit,
    private val updateDynamicColor: (Boolean) -> Unit,
    private val updateHaptic: (Boolean) -> Unit,
    private val updateAutoClearHistory: (Boolean) -> Unit,
    private val updateLyricAlign: (Int) -> Unit,
    private val updateLyricsBlur: (Boolean) -> Unit,
    private val updatePlayerCustomBackground: (Boolean) -> Unit,
    private val updatePlayerMonetButtons: (Boolean) -> Unit,
    private val updatePlayerCustomBackgroundUri: (String?) -> Unit,
    private val updatePlayerCustomBackgroundBlur: (Boolean) -> Unit
) {
    @Composable
    operator fun invoke() {
        // Remembered across recompositions and handed to PlayerReadyContent as the state object
        // itself, so setting it later recomposes the player UI.
        val player = remember { mutableStateOf<Player?>(null) }

        // Pick up the media controller once its future completes, unless the activity has already released it.
        DisposableEffect(Unit) {
            // If the activity holds no future, no listener is added and player stays null for as
            // long as this content is shown.
            val future = activity.controllerFuture
            if (future != null) {
                // With directExecutor the listener runs on the thread that completes the future,
                // or at once if the future is already done.
                future.addListener(
                    {
                        // A failed or cancelled connection makes future.get() throw; runCatching
                        // drops the error and leaves player null.
                        runCatching {
                            // This check keeps a controller the activity has already released from
                            // being stored again if the future completes after teardown.
                            if (!activity.controllerReleased) {
                                val controller = future.get()
                                activity.mediaController = controller
                                player.value = controller
                            }
                        }
                    },
                    MoreExecutors.directExecutor()
                )
            }
            NothingToDispose()
        }

        // Runtime permission launcher; the result itself is ignored.
        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { }
        )

        // Keyed on Unit, so the request runs when this content first enters composition and is not
        // repeated on recomposition.
        LaunchedEffect(Unit, RequestNotificationPermission(notificationPermissionLauncher))

        // A new PlayerReadyContent is built and invoked each time this lambda recomposes, with the
        // same states and callbacks every time.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = {
                PlayerReadyContent(
                themeMode,
                dynamicColor,
                hapticEnabled,
                autoClearHistoryEnabled,
                lyricAlign,
                lyricsBlurEnabled,
                playerCustomBackgroundEnabled,
                playerMonetButtonsEnabled,
                playerCustomBackgroundUri,
                playerCustomBackgroundBlurEnabled,
                updateTheme,
                updateDynamicColor,
                updateHaptic,
                updateAutoClearHistory,
                updateLyricAlign,
                updateLyricsBlur,
                updatePlayerCustomBackground,
                updatePlayerMonetButtons,
                updatePlayerCustomBackgroundUri,
                updatePlayerCustomBackgroundBlur,
                player
            )()
            }
        )
    }
}
