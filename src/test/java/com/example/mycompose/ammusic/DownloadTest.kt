/*
 * Checks downloads through Robolectric's shadow DownloadManager. From the full player, one song is
 * enqueued at the picked quality and recorded only after its request is marked successful. From
 * the search list, a multi-select enqueues each chosen song and records them without any status
 * change. Request URLs are read back from the shadow and checked against the test server's audio
 * path.
 */
package com.example.mycompose.ammusic

import android.app.DownloadManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DownloadTest : AppTest() {
    private val manager get() = shadowOf(context.getSystemService(DownloadManager::class.java))

    /**
     * Turns each request id from 0 up to the count into its shadow request, in that order.
     */
    private fun requests() = (0 until manager.requestCount).map { shadowOf(manager.getRequest(it.toLong())) }

    /**
     * The quality code goes in the q parameter. HQ gives 8 and SQ gives 10 in the tests below.
     */
    private fun audio(id: Int, quality: Int) = "${host.server.baseUrl}audio/tencent/$id.wav?q=$quality"

    @Test
    fun theFullPlayerDownloadsAtTheChosenQualityAndRecordsTheSongWhenDone() {
        playAndOpenFullPlayer(MusicSource.TENCENT, "林", "晴天的风")
        clickIcon("下载")
        waitForText("选择音质")
        click("HQ高品质")
        waitUntil { manager.requestCount == 1 }
        val request = requests().single()
        assertEquals(audio(1001, 8), request.uri.toString())
        assertEquals(emptyList<SongItem>(), DataManager.getDownloads(context))
        // The app polls the download manager until it reports the end.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor(hasContentDescription("已下载"))
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1001L to audio(1001, 8)), DataManager.getDownloads(context).map { it.id to it.url })
    }

    @Test
    fun multiSelectDownloadsTheSelectedSongsAtTheChosenQuality() {
        search(MusicSource.TENCENT, "林")
        waitForText("星河")
        compose.onNodeWithText("晴天的风").performTouchInput { longClick() }
        click("星河")
        waitForText("已选 2 首")
        click("下载所选")
        waitForText("批量下载 2 首歌曲")
        click("SQ无损")
        waitUntil { ShadowToast.getTextOfLatestToast() == "批量下载已提交：成功 2 首，跳过 0 首" }
        assertEquals(listOf(audio(1001, 10), audio(1004, 10)), requests().map { it.uri.toString() })
        assertEquals(setOf(1001L, 1004L), DataManager.getDownloads(context).map { it.id }.toSet())
        waitUntil { texts("已选").isEmpty() && texts("选择音质").isEmpty() }
    }
}
