/*
 * Waits for the shared player to exist, showing a centred progress spinner until then, and
 * afterwards passes the player with every current setting and its update callback to MainApp.
 * Settings are held as state holders and unwrapped into plain values on each composition, so a
 * change to any of them recomposes this content and sends the new value down, while the update
 * lambdas are passed through unchanged.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

/**
 * Each setting pairs a state holder with an update function in the same order, and both groups
 * must stay in the order MainApp's positional parameters expect.
 */
internal class PlayerReadyContent(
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
    private val updatePlayerCustomBackgroundBlur: (Boolean) -> Unit,
    private val player: MutableState<Player?>
) {
    /**
     * Reading player.value here subscribes this composition, so the spinner is replaced as soon as
     * a player is set.
     */
    @Composable
    operator fun invoke() {
        // 只有在 player 不为 null 时才显示主应用
        if (player.value != null) {
            // The not-null assertion depends on the check just above within the same composition
            // pass.
            MainApp(player.value!!,
                themeMode.intValue, dynamicColor.value, hapticEnabled.value, autoClearHistoryEnabled.value,
                lyricAlign.intValue, lyricsBlurEnabled.value, playerCustomBackgroundEnabled.value,
                playerMonetButtonsEnabled.value, playerCustomBackgroundUri.value,
                playerCustomBackgroundBlurEnabled.value, updateTheme, updateDynamicColor, updateHaptic,
                updateAutoClearHistory, updateLyricAlign, updateLyricsBlur, updatePlayerCustomBackground,
                updatePlayerMonetButtons, updatePlayerCustomBackgroundUri, updatePlayerCustomBackgroundBlur)
        } else {
            // 显示加载状态
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Shown full-screen and centred while player.value is null.
                CircularProgressIndicator(strokeWidth = 3.dp)
            }
        }
    }
}
