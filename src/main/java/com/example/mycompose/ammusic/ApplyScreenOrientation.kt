/*
 * Sets the activity's orientation from the current screen state. The main, settings and downloads
 * screens are locked to portrait, and every other state lets the sensor rotate it.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ApplyScreenOrientation(
    private val context: Context,
    private val screenState: MutableState<ScreenState>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // findActivity may give null, and then the orientation is left unchanged.
        val activity = context.findActivity()
        if (screenState.value == ScreenState.MAIN || screenState.value == ScreenState.SETTINGS || screenState.value == ScreenState.DOWNLOADS) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }
}
