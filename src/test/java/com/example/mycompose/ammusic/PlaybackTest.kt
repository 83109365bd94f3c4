package com.example.mycompose.ammusic

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class PlaybackTest : AppTest() {
    /**
     * source is stored as the enum's value, not the enum itself.
     */
    private val lastSong = SongItem(2001, "2001", "山间小路", "陈默", source = MusicSource.NETEASE.value)

    // A restart finds this song and repeat-one (which also keeps the 2 s tones playing).
    override fun beforeLaunch() {
        super.beforeLaunch()
        DataManager.saveLastState(context, lastSong, listOf(lastSong), false)
        DataManager.saveRepeatMode(context, 1)
        // Dynamic colours are off, so the theme background is the fixed colour sampled below.
        DataManager.setDynamicColor(context, false)
    }

    /**
     * A null URI becomes the string "null", so nothing matches before a song is loaded.
     */
    private fun playing(path: String) = servicePlayer.currentMediaItem?.localConfiguration?.uri.toString().contains(path)

    // Waits in the merged tree, where the mini player is one node holding title and singer.
    private fun miniPlayer(title: String, button: String) = (hasText(title) and hasAnyChild(hasContentDescription(button)))
        .also { m -> waitUntil { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() } }

    // The full player lies over the mini player, so its buttons come last in the tree.
    private fun press(description: String) {
        waitFor(hasContentDescription(description))
        compose.onAllNodes(hasContentDescription(description)).onLast().performClick()
    }

    @Test
    fun aTappedSongPlaysAndTheFullPlayerControlsIt() {
        search(MusicSource.TENCENT, "林")
        waitForText("星河")
        click("晴天的风")
        waitUntil { playing("audio/tencent/1001.wav") && servicePlayer.isPlaying }
        compose.onNode(miniPlayer("晴天的风", "暂停")).performClick()

        press("暂停")
        waitUntil { !servicePlayer.playWhenReady }
        // A tap on the slider while paused seeks, and the slider shows where it went.
        val pausedAt = servicePlayer.currentPosition
        val slider = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Taps at 75% of the slider's width, halfway down.
        slider.performTouchInput { click(percentOffset(0.75f, 0.5f)) }
        // Waits until the player has moved and the slider shows exactly the new position.
        waitUntil {
            servicePlayer.currentPosition != pausedAt &&
                slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current == servicePlayer.currentPosition.toFloat()
        }
        press("播放")
        waitUntil { servicePlayer.playWhenReady }
        // The list played is the search result: 晴天的风, 星河.
        press("下一首")
        waitUntil { playing("audio/tencent/1004.wav") }
        press("上一首")
        waitUntil { playing("audio/tencent/1001.wav") }
        // Next from the notification goes through the media session to the app's queue.
        compose.runOnUiThread { servicePlayer.seekToNext() }
        waitUntil { playing("audio/tencent/1004.wav") }
        compose.runOnUiThread { servicePlayer.seekToPrevious() }
        waitUntil { playing("audio/tencent/1001.wav") }

        // Saved mode 1 -> 0 -> 2 -> 1; only mode 1 makes the player itself repeat.
        listOf(Triple("单曲循环", "关闭循环", 0), Triple("关闭循环", "列表循环", 2), Triple("列表循环", "单曲循环", 1))
            .forEach { (tap, shown, saved) ->
                press(tap)
                // After each tap the button shows the mode now set.
                waitFor(hasContentDescription(shown))
                assertEquals(saved, DataManager.getRepeatMode(context))
                assertEquals(if (saved == 1) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF, servicePlayer.repeatMode)
            }

        press("收起")
        waitUntil { compose.onAllNodes(hasContentDescription("收起")).fetchSemanticsNodes().isEmpty() }
        waitForText("星河")
    }

    // The theme's background with dynamic colours off, sampled at the bottom of the full player.
    private val themeBackground = 0xFFFFFBFF.toInt()
    /**
     * Samples the pixel in the middle of the width, 4 px above the bottom edge.
     */
    private fun bottomColour() = compose.onRoot().captureToImage().asAndroidBitmap().let { it.getPixel(it.width / 2, it.height - 4) }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theFullPlayerTakesTheCoverColoursOnlyWithTheCustomBackgroundOn() {
        playAndOpenFullPlayer(MusicSource.TENCENT, "林", "晴天的风")
        // The custom background starts on here, so the cover colours replace the theme background.
        waitUntil { bottomColour() != themeBackground }
        // Back from the full player and from settings leads to the main screen.
        back()
        waitUntil { compose.onAllNodes(hasContentDescription("收起")).fetchSemanticsNodes().isEmpty() }
        clickIcon("设置")
        // This tap turns the custom background off.
        compose.onNodeWithText("播放器自定义背景").performScrollTo().performClick()
        back()
        waitUntil { texts("夜间模式").isEmpty() }
        compose.onNode(miniPlayer("晴天的风", "暂停")).performClick()
        waitFor(hasContentDescription("收起"))
        waitUntil { bottomColour() == themeBackground }
    }

    @Test
    fun theLastSongComesBackAndPlaysFromTheMiniPlayer() {
        // The restored song comes back paused, with a play button.
        miniPlayer("山间小路", "播放")
        // The saved repeat mode is applied to the player at start-up.
        assertEquals(Player.REPEAT_MODE_ONE, servicePlayer.repeatMode)
        clickIcon("播放")
        waitUntil { playing("audio/netease/2001.wav") && servicePlayer.playWhenReady }
    }
}
