package com.example.mycompose.ammusic

import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Plays a music video full screen with its own player, separate from the music player (the
 * caller pauses the music first). The screen may turn while it is shown.
 */
@Composable
fun MvPlayerScreen(url: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on url, so a new url builds a new player; the effect keyed on that player then
    // disposes of the old one.
    val exoPlayer = remember(url) {
        val builder = MediaItem.Builder().setUri(url)
        // HLS streams are named so the HLS source is picked even when the server's type is vague.
        if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(builder.build())
            prepare()
            playWhenReady = true
        }
    }
    // With no Activity found, the orientation is left as it was.
    val activity = context.findActivity()
    DisposableEffect(exoPlayer) {
        // Lets the video turn with the device while this screen is shown.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        // Keyed on the player, so a new player's effect starts only after the old player's effect
        // is disposed.
        ReleaseMvPlayerOnDispose(exoPlayer, activity)
    }
    // System back closes the screen, the same as the close button.
    BackHandler(onBack = onClose)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { viewContext -> PlayerView(viewContext) },
            // Set in update so a new url's player replaces the old one in the same view.
            update = { view -> view.player = exoPlayer },
            modifier = Modifier.fillMaxSize().align(Alignment.Center)
        )
        IconButton(
            onClick = onClose,
            modifier = Modifier.statusBarsPadding().padding(8.dp).align(Alignment.TopStart)
        ) {
            Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = Color.White)
        }
    }
}
