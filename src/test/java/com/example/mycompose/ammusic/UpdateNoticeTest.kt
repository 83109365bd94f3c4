/*
 * Checks the update dialog, opened from settings or at start-up, and the start-up service notice,
 * whose never-again choice is stored.
 */
package com.example.mycompose.ammusic

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class UpdateNoticeTest : AppTest() {
    @Test
    fun checkForUpdatesOffersTheNewerVersionAndOpensItsAddress() {
        clickIcon("设置")
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        waitForText("新版本 v9.9.0")
        waitForText("新增歌词翻译显示", substring = true)
        click("立即更新")
        // The update button passes the download address to another app through a view intent,
        // which Robolectric's application shadow records.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The address is the server's base URL joined to the update path from its catalogue.
        assertEquals(host.server.baseUrl + "download/ammusic-9.9.0.apk", started.dataString)
        compose.onNodeWithText("新版本 v9.9.0").assertDoesNotExist()
    }
}

/** The start-up checks, with auto update on (its default) and no notice dismissed yet. */
class StartupNoticeTest : AppTest() {
    /**
     * Left empty, so the base class's setup is skipped and the start-up checks run with their
     * defaults.
     */
    override fun beforeLaunch() {}

    @Test
    fun startShowsUpdateAndNoticeAndNeverAgainStoresTheNoticeDate() {
        waitForText("版本 9.9.0")
        waitForText("服务公告")
        click("不再提示")
        waitUntil { texts("服务公告").isEmpty() }
        // Choosing never again stores the date carried by the notice.
        assertEquals("2025-06-01", DataManager.getDismissedNoticeDate(context))
    }
}
