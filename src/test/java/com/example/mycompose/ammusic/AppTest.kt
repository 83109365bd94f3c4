package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs the app as a user does: the host's part (AppHost, with the stand-in server), then
 * MainActivity, driven through Compose ui-test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The host sits in the rule chain below, so its start and stop bracket every test.
     */
    protected val host = AppHost()
    // The v2 rule resumes the app's coroutines on the main thread, as a device does; the first
    // rule's unconfined dispatcher resumed them on the IO thread after withContext(Dispatchers.IO).
    protected val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order: the settings hook runs first, then the host starts, then the activity launches, so
     * the app sees both at launch.
     */
    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() { override fun before() = beforeLaunch() })
        .around(host)
        .around(compose)

    /** Runs before MainActivity starts; by default no start-up dialog covers the screen. */
    open fun beforeLaunch() {
        DataManager.setAutoUpdateEnabled(context, false)
        // Auto-update off skips the update fetch; the dismissed date keeps a notice with that date
        // from opening its dialog.
        DataManager.setNoticeDismissed(context, "2025-06-01")
    }

    /** The player inside PlaybackService, which the app's MediaController drives. */
    protected val servicePlayer: Player get() = host.service.sessions.single().player

    protected fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    /** Idles the app (main looper included) before each check, as the node queries do. */
    protected fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { compose.waitForIdle(); condition() }

    protected fun click(text: String) = compose.onNodeWithText(text).performClick()

    protected fun clickIcon(description: String) {
        waitFor(hasContentDescription(description))
        compose.onNodeWithContentDescription(description).performClick()
    }

    /** Searches as a user does: picks the source chip, types the word and presses search. */
    protected fun search(source: MusicSource, word: String) {
        waitForText(source.displayName)
        click(source.displayName)
        compose.onNodeWithText("搜索歌曲、歌手").performTextInput(word)
        // After typing, the field is found by its new text to send the search action.
        compose.onNodeWithText(word).performImeAction()
    }

    /** Plays a song from a search and opens the full player by tapping it in the mini player. */
    protected fun playAndOpenFullPlayer(source: MusicSource, word: String, title: String) {
        search(source, word)
        waitForText(title)
        click(title)
        // The mini player is told apart from the list row by its play or pause button child.
        val miniPlayer = hasText(title) and hasAnyChild(hasContentDescription("暂停") or hasContentDescription("播放"))
        // Polls with idling, since the mini player appears only once playback has started.
        waitUntil { compose.onAllNodes(miniPlayer).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(miniPlayer).performClick()
    }

    /** Presses Back, as the device's back gesture does. */
    protected fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Substring match; the list is empty when nothing matches, rather than throwing.
     */
    protected fun texts(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes()
}
