/*
 * Checks the MV button. For a song with an MV, it queries the test server's MV endpoint and lists
 * qualities with their sizes, 10.0 MB before 40.0 MB. Picking one pauses the music and opens a
 * player that closes with its own button. For a song without an MV, an error toast is shown
 * instead.
 */
package com.example.mycompose.ammusic

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MvTest : AppTest() {
    @Test
    fun mvButtonOffersQualitiesSmallestFirstAndPlaysOneOverPausedMusic() {
        search(MusicSource.TENCENT, "林")
        waitForText("晴天的风")
        click("晴天的风")
        waitUntil { servicePlayer.playWhenReady }
        clickIcon("MV")
        waitForText("选择MV画质")
        compose.onNode(hasText("画质 1") and hasText("10.0 MB")).assertExists()
        compose.onNode(hasText("画质 2") and hasText("40.0 MB")).assertExists()
        // The recorded request paths show the MV was fetched from the Tencent MV endpoint.
        assertTrue(host.server.requests.any { it.startsWith("/v2/music/tencent/mv?vid=m0011qq") })

        click("画质 1")
        waitFor(hasContentDescription("关闭"))
        assertFalse(servicePlayer.playWhenReady)
        compose.onNodeWithText("选择MV画质").assertDoesNotExist()
        clickIcon("关闭")
        waitUntil { compose.onAllNodes(hasContentDescription("关闭")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun songWithoutMvSaysSo() {
        search(MusicSource.TENCENT, "Midnight")
        waitForText("Midnight Train")
        clickIcon("MV")
        // Waits for any toast first, so a wrong message fails on the assert below rather than by
        // timing out.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("无法获取 MV 播放地址", ShadowToast.getTextOfLatestToast())
    }
}
