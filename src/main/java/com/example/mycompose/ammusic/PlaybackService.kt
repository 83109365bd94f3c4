package com.example.mycompose.ammusic

import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.lang.reflect.Proxy

/**
 * Hosts the ExoPlayer and its media session. The player only ever holds the current song; the
 * play queue lives in MainApp, so skips from the notification, lock screen or a controller are
 * handed to it as broadcasts that its receiver turns into playNext / playPrev.
 */
class PlaybackService : MediaSessionService() {
    /**
     * These are nullable so onDestroy can release them and drop the references.
     */
    private var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val exoPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                // Lets the player pause or duck when another app takes audio focus.
                true
            )
            .build()
        player = exoPlayer
        // The session is given the wrapper, not the raw player. Controller skips therefore reach
        // the overrides below.
        mediaSession = MediaSession.Builder(this, QueueSkipPlayer(exoPlayer)).build()
        // The equalizer attaches to this player's audio session, which only the service knows.
        AudioEffectManager.init(exoPlayer.audioSessionId, this)
        // The player makes its session id in the background, so the id read above is still 0
        // (no effects attach); the effects attach once the real id arrives.
        exoPlayer.addListener(object : Player.Listener {
            // Each new session id re-runs init, so the effects follow the player's current
            // session.
            override fun onAudioSessionIdChanged(audioSessionId: Int) = AudioEffectManager.init(audioSessionId, this@PlaybackService)
        })
    }

    /**
     * Every controller gets the same session, or null once the service is destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The session is released before the player it wraps. The effects are released last.
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
        AudioEffectManager.release()
        super.onDestroy()
    }

    /**
     * Skips never move the player. The queue owner chooses the song and starts it.
     */
    private fun sendSkip(action: String) {
        // The receiver is registered not-exported, so the broadcast must name this package.
        sendBroadcast(Intent(action).setPackage(packageName))
    }

    /**
     * The player the session sees: skips become broadcasts, and the skip commands are always
     * reported as available (the player itself has no next item) so the buttons are shown.
     */
    @OptIn(UnstableApi::class)
    private inner class QueueSkipPlayer(player: Player) : ForwardingPlayer(player) {
        /**
         * All four skip forms map to just the two broadcasts.
         */
        override fun seekToNext() = sendSkip(ACTION_NEXT)
        override fun seekToNextMediaItem() = sendSkip(ACTION_NEXT)
        override fun seekToPrevious() = sendSkip(ACTION_PREVIOUS)
        override fun seekToPreviousMediaItem() = sendSkip(ACTION_PREVIOUS)

        override fun getAvailableCommands(): Player.Commands = withSkips(super.getAvailableCommands())

        /**
         * The skip commands count as available even though the player never has another item.
         */
        override fun isCommandAvailable(command: Int): Boolean =
            command in SKIP_COMMANDS || super.isCommandAvailable(command)

        // The session takes later command changes from the listener argument, not from
        // getAvailableCommands, so those events must carry the skip commands too. The wrapper
        // made for each listener is kept, so removeListener removes that same one.
        private val wrappers = HashMap<Player.Listener, Player.Listener>()

        /**
         * getOrPut reuses a wrapper, so adding the same listener twice does not create a second
         * proxy.
         */
        override fun addListener(listener: Player.Listener) = super.addListener(wrappers.getOrPut(listener) { withSkips(listener) })

        /**
         * A listener that was never wrapped is passed through unchanged.
         */
        override fun removeListener(listener: Player.Listener) = super.removeListener(wrappers.remove(listener) ?: listener)
    }

    companion object {
        const val ACTION_NEXT = "com.example.mycompose.ammusic.ACTION_NEXT"
        const val ACTION_PREVIOUS = "com.example.mycompose.ammusic.ACTION_PREVIOUS"
        /**
         * These commands are added to every command set the session sees.
         */
        val SKIP_COMMANDS = intArrayOf(
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
        )

        /**
         * buildUpon keeps the existing commands. Adding commands that are already present changes
         * nothing.
         */
        fun withSkips(commands: Player.Commands): Player.Commands =
            commands.buildUpon().addAll(*SKIP_COMMANDS).build()

        // Every Player.Listener method is a Java default method, which Kotlin's `by` delegation
        // does not forward (the session got no events, so controllers never saw playback), so a
        // proxy passes each call on, adding the skips to command changes.
        fun withSkips(listener: Player.Listener): Player.Listener = Proxy.newProxyInstance(
            Player.Listener::class.java.classLoader, arrayOf(Player.Listener::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "onAvailableCommandsChanged" -> listener.onAvailableCommandsChanged(withSkips(args!![0] as Player.Commands))
                "equals" -> proxy === args!![0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> method.invoke(listener, *args.orEmpty())
            }
        } as Player.Listener
    }
}
