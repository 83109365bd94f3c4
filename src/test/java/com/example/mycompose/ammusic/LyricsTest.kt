package com.example.mycompose.ammusic

import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class LyricsTest : AppTest() {
    // Repeat-one keeps the 2 s tone playing until the test pauses it.
    override fun beforeLaunch() {
        super.beforeLaunch()
        DataManager.saveRepeatMode(context, 1)
    }

    @Test
    fun theLineAtThePositionIsSungWordByWordAndATappedLineSeeks() {
        search(MusicSource.TENCENT, "林")
        waitForText("星河")
        click("晴天的风")
        val mini = hasText("晴天的风") and hasAnyChild(hasContentDescription("暂停"))
        waitUntil { compose.onAllNodes(mini).fetchSemanticsNodes().isNotEmpty() }
        // The mini player row holds the title and the pause button; tapping the row opens the full
        // player.
        compose.onNode(mini).performClick()
        waitFor(hasContentDescription("收起"))
        // The full player's pause button comes after the mini player's in the tree.
        compose.onAllNodes(hasContentDescription("暂停")).onLast().performClick()
        // Paused, so the sung line stays put while the test reads it.
        waitUntil { !servicePlayer.playWhenReady }
        clickIcon("歌词")

        // QQ word-timed lines at 500, 900, 1300 and 1700 ms, each with its translation.
        val lines = listOf("晴天的风吹过窗台" to 500L, "带走昨天的尘埃" to 900L, "我在路口等你回来" to 1300L, "阳光洒满整片海" to 1700L)
        listOf("The sunny wind blows past the sill", "Sunlight fills the whole sea").forEach { waitForText(it) }
        // The line being sung is drawn word by word, so its whole text is found only on the others.
        val wordByWord = { lines.indices.filter { texts(lines[it].first).isEmpty() } }
        waitUntil { wordByWord().size == 1 }

        // A line tapped while paused seeks there and becomes the one drawn word by word.
        val tapped = (wordByWord().single() + 2) % lines.size
        compose.onNodeWithText(lines[tapped].first).performClick()
        // The position must match the tapped line's start exactly.
        waitUntil { servicePlayer.currentPosition == lines[tapped].second && wordByWord() == listOf(tapped) }

        // Back goes where the close button does: to the full player.
        back()
        waitFor(hasContentDescription("收起"))
    }
}
