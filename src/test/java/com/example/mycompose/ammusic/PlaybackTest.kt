package com.example.mycompose.ammusic

import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackTest : AppTest() {
    private fun playing(path: String) = servicePlayer.currentMediaItem?.localConfiguration?.uri.toString().contains(path)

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
        val mini = hasText("晴天的风") and hasAnyChild(hasContentDescription("暂停"))
        waitFor(mini)
        compose.onNode(mini).performClick()

        press("暂停")
        waitUntil { !servicePlayer.playWhenReady }
        press("播放")
        waitUntil { servicePlayer.playWhenReady }
        // The list played is the search result: 晴天的风, 星河.
        press("下一首")
        waitUntil { playing("audio/tencent/1004.wav") }
        press("上一首")
        waitUntil { playing("audio/tencent/1001.wav") }

        listOf("列表循环" to 2, "单曲循环" to 1, "关闭循环" to 0).forEach { (shown, saved) ->
            press(if (saved == 2) "关闭循环" else if (saved == 1) "列表循环" else "单曲循环")
            waitFor(hasContentDescription(shown))
            assertEquals(saved, DataManager.getRepeatMode(context))
            assertEquals(if (saved == 1) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF, servicePlayer.repeatMode)
        }

        press("收起")
        waitUntil { compose.onAllNodes(hasContentDescription("收起")).fetchSemanticsNodes().isEmpty() }
        waitForText("星河")
    }
}
