/*
 * Turns next and previous broadcasts into calls of the current skip lambdas; any other or null
 * action is ignored.
 */
package com.example.mycompose.ammusic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State

/**
 * The lambdas are read at each broadcast, so the latest ones run.
 */
class PlaybackCommandReceiver(
    private val currentPlayNext: State<() -> Unit>,
    private val currentPlayPrev: State<() -> Unit>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // These strings match the ones PlaybackService sends.
        when (intent?.action) {
            "com.example.mycompose.ammusic.ACTION_NEXT" -> currentPlayNext.value()
            "com.example.mycompose.ammusic.ACTION_PREVIOUS" -> currentPlayPrev.value()
        }
    }
}
