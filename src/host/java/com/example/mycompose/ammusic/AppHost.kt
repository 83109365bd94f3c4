package com.example.mycompose.ammusic

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubMusicServer

/**
 * The host's part of the start, which Android itself does on a device: it creates PlaybackService
 * and hands its binder to the bind that MainActivity's MediaController makes. It also starts the
 * stand-in music server from stubs/ on a loopback port and points the app at it through the
 * `ammusic.server` property. Put it before the activity rule, e.g. RuleChain.outerRule(host).
 */
class AppHost : ExternalResource() {
    /**
     * Set in before(); reading either property before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var server: StubMusicServer
    lateinit var service: PlaybackService

    override fun before() {
        // The server is started before its baseUrl is read, and the property is set before the
        // service is built, so both exist when the app starts.
        server = StubMusicServer().start()
        System.setProperty("ammusic.server", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // Robolectric returns this binder to every bindService call for PlaybackService's
        // component, so the controller connects to the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
    }

    override fun after() {
        // Destroying the service releases its media session, whose id must be unique per process,
        // so the next test's service can create its own.
        service.onDestroy()
        // The property is cleared after the server stops, so a later test without this rule does
        // not see its address.
        server.stop()
        System.clearProperty("ammusic.server")
    }
}
