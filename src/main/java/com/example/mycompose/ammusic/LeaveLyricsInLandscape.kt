/*
 * A suspend block for a launch or effect. When the layout is landscape and the lyrics screen is
 * showing, it moves the screen to the full player.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LeaveLyricsInLandscape(
    private val isLandscape: Boolean,
    private val screenState: MutableState<ScreenState>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (isLandscape && screenState.value == ScreenState.LYRICS) {
            screenState.value = ScreenState.FULL_PLAYER
        }
    }
}
