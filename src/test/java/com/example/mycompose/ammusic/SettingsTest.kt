/*
 * Drives every settings row once and checks the values saved through DataManager. It then
 * recreates the activity to check that each row shows those values again, and that clearing the
 * background image also hides its blur row.
 */
package com.example.mycompose.ammusic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * Scrolls first, so that rows further down are displayed before they are clicked or asserted
     * on.
     */
    private fun row(text: String) = compose.onNodeWithText(text).performScrollTo()

    private fun openSettings() {
        clickIcon("设置")
        // Waits for a row of the screen, so that later lookups do not run before the screen is
        // shown.
        waitForText("夜间模式")
    }

    @Test
    fun eachRowSavesItsSettingAndKeepsItAfterARestart() {
        openSettings()
        val switches = listOf("动态颜色", "Amoled 模式", "操作震动", "播放器自定义背景", "自动清除", "歌词模糊效果")
        row("深色").performClick()
        row("歌词对齐").performClick()
        // The six switches start on and auto update starts off; the stored values below are
        // checked in the same order.
        switches.forEach { row(it).assertIsOn().performClick().assertIsOff() }
        row("自动检查更新").assertIsOff().performClick().assertIsOn()
        // The picker's answer comes back as an activity result.
        row("选择背景图片").performClick()
        val shadow = shadowOf(compose.activity)
        // Answers the picker's request with a content URI, as a gallery app would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/1")))
        row("背景图模糊").assertIsOff().performClick().assertIsOn()

        // Clicking 深色 stores theme mode 2 and clicking 歌词对齐 stores alignment 1, which shows as 居中
        // after the restart.
        assertEquals(2, DataManager.getThemeMode(context))
        assertEquals(1, DataManager.getLyricAlign(context))
        // The six switches read false and auto update reads true, in the order of the list above.
        assertEquals(
            List(6) { false } + true,
            listOf(
                DataManager.isDynamicColor(context), DataManager.isPlayerMonetButtonsEnabled(context),
                DataManager.isHapticEnabled(context), DataManager.isPlayerCustomBackgroundEnabled(context),
                DataManager.isAutoClearEnabled(context), DataManager.isLyricsBlurEnabled(context),
                DataManager.isAutoUpdateEnabled(context)
            )
        )
        assertEquals("content://pics/1", DataManager.getPlayerCustomBackgroundUri(context))
        assertEquals(true, DataManager.isPlayerCustomBackgroundBlurEnabled(context))

        // Recreating the activity rebuilds the screen from stored values, so only what was saved
        // can reappear.
        compose.activityRule.scenario.recreate()
        // Auto update is now on, so the start offers the stand-in's newer version first.
        waitForText("发现新版本")
        click("稍后再说")
        openSettings()
        row("深色").assertIsSelected()
        compose.onNode(hasText("歌词对齐") and hasText("居中")).assertExists()
        switches.forEach { row(it).assertIsOff() }
        row("自动检查更新").assertIsOn()
        row("背景图模糊").assertIsOn()
        row("清除背景图片").performClick()
        compose.waitForIdle()
        // Clearing the image removes its stored URI and hides the blur row, which is shown only
        // while a background is set.
        assertEquals(null, DataManager.getPlayerCustomBackgroundUri(context))
        compose.onNodeWithText("背景图模糊").assertDoesNotExist()
    }
}
