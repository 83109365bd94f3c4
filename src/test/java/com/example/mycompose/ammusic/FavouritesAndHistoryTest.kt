/*
 * UI tests of favourites and history. A heart on a search result adds and removes a favourite. A
 * played song shows in history until the settings row clears it. A long-press drag reorders
 * favourites and saves the new order. The helpers wait in Compose's merged semantics tree, where a
 * song row is one node, so matchers pair a content description with a parent or child text.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class FavouritesAndHistoryTest : AppTest() {
    // In the merged tree, where a song row is one node holding its texts, with the heart a child.
    private fun waitMerged(matcher: SemanticsMatcher) = waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for, then taps, the heart under the row with that song's text. The description fixes
     * which state the heart must be in: "收藏" to add, "取消收藏" to remove.
     */
    private fun heart(description: String, song: String) {
        val heart = hasContentDescription(description) and hasParent(hasText(song))
        waitMerged(heart)
        compose.onNode(heart).performClick()
    }

    @Test
    fun theHeartAddsASongToFavouritesAndTakesItOut() {
        search(MusicSource.TENCENT, "林")
        heart("收藏", "星河")
        waitUntil { DataManager.getFavorites(context).map { it.id } == listOf(1004L) }
        click("收藏")
        waitForText("共 1 首歌曲")
        heart("取消收藏", "星河")
        waitForText("暂无收藏歌曲")
        assertEquals(emptyList<SongItem>(), DataManager.getFavorites(context))
    }

    @Test
    fun historyListsPlayedSongsUntilClearedInSettings() {
        search(MusicSource.NETEASE, "陈默")
        waitForText("雨后")
        click("雨后")
        waitUntil { DataManager.getHistorySongs(context).map { it.id } == listOf(2004L) }
        click("历史")
        waitMerged(hasText("雨后") and hasAnyChild(hasContentDescription("收藏")))
        clickIcon("设置")
        compose.onNodeWithText("清空历史").performScrollTo().performClick()
        assertEquals("历史记录已清空", ShadowToast.getTextOfLatestToast())
        clickIcon("返回")
        waitForText("暂无历史记录")
        assertEquals(emptyList<SongItem>(), DataManager.getHistorySongs(context))
    }

    @Test
    fun aLongPressDragMovesAFavouritePastTheRowsItCrossesAndSavesTheOrder() {
        // Four favourites with ids 1 to 4, saved and then shown by recreating the activity.
        val songs = (1L..4L).map { SongItem(it, "$it", "歌曲 $it", "某人") }
        DataManager.saveFavorites(context, songs)
        compose.activityRule.scenario.recreate()
        click("收藏")
        waitForText("歌曲 4")
        // The distance between two row tops, used as the step the drag has to cross.
        val rowHeight = compose.onNodeWithText("歌曲 2").fetchSemanticsNode().boundsInRoot.top -
            compose.onNodeWithText("歌曲 1").fetchSemanticsNode().boundsInRoot.top
        compose.onNodeWithText("歌曲 1").performTouchInput {
            down(center)
            // Holding for a second turns the press into a long press before any movement.
            advanceEventTime(1_000)
            // Ten moves of a quarter row carry the drag 2.5 rows down. Row 1 passes rows 2 and 3
            // but not row 4, giving the order 2, 3, 1, 4.
            repeat(10) { moveBy(Offset(0f, rowHeight * 0.25f)) }
            up()
        }
        waitUntil { DataManager.getFavorites(context).map { it.id } == listOf(2L, 3L, 1L, 4L) }
    }
}
