/*
 * When the effect leaves composition, releases the given ExoPlayer and, if an activity is present,
 * sets its orientation back to portrait.
 */
package com.example.mycompose.ammusic

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ReleaseMvPlayerOnDispose(
    private val exoPlayer: ExoPlayer,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
