package com.example.mycompose.ammusic

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import org.junit.Test

class SearchTest : AppTest() {
    @Test
    fun eachSourceListsOnlyItsOwnMatchingSongs() {
        listOf(
            Triple(MusicSource.TENCENT, "林", listOf("晴天的风", "星河")),
            Triple(MusicSource.NETEASE, "陈默", listOf("山间小路", "雨后")),
            Triple(MusicSource.KUWO, "王一", listOf("老街", "远方的灯"))
        ).forEach { (source, word, songs) ->
            search(source, word)
            // Each search must list exactly the expected songs of its source.
            songs.forEach { waitForText(it) }
            // A list shorter than a page ends with the end-of-list text, not the load-more button.
            waitForText("我也是有底线的")
            assertTrue(texts("加载更多").isEmpty())
            // Songs of the other sources, and of this source that do not match, are not listed.
            listOf("Paper Moon", "Golden Hour", "Blue Window", "晴天的风", "山间小路", "老街").minus(songs)
                .forEach { assertTrue(it, texts(it).isEmpty()) }
            // Clears the field so the next source is searched with its own word alone.
            compose.onNode(hasSetTextAction()).performTextClearance()
        }
    }

    @Test
    fun loadMoreAppendsTheNextPageUntilNothingNewComes() {
        // 网易云 pages hold 10 songs; the stand-in has 12 by 夜航乐队.
        search(MusicSource.NETEASE, "夜航")
        waitForText("航线 10")
        // The first page stops at 10 songs, so the 11th is not listed yet.
        assertTrue(texts("航线 11").isEmpty())
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("加载更多"))
        click("加载更多")
        waitForText("航线 12")
        // The request log holds decoded queries, so the word can be matched as typed.
        assertTrue(host.server.requests.any { it.startsWith("/v2/music/netease?word=夜航") && it.contains("page=2") })
        // Page 3 brings nothing new: paging ends with a toast and the end-of-list text.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("加载更多"))
        click("加载更多")
        waitUntil { ShadowToast.getTextOfLatestToast() == "没有更多了" }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("我也是有底线的"))
        assertTrue(texts("加载更多").isEmpty())
    }
}
