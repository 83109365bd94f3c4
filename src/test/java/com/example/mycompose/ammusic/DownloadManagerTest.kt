/*
 * Checks the download manager screen reached from settings. Of two stored downloads, one has a
 * file in the public Music folder named "title - singer.wav" and plays from it. The other has no
 * file and plays from the test server's stream URL. Deleting the first removes it from storage and
 * deletes its file. Back then goes to settings and from there to the main screen.
 */
package com.example.mycompose.ammusic

import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DownloadManagerTest : AppTest() {
    private val saved = SongItem(1002, "001StubTq1002", "Midnight Train", "The Lanterns", url = "http://gone.example/1002.wav")
    private val missing = SongItem(1003, "001StubTq1003", "海边的信", "周远", url = "http://gone.example/1003.wav")

    override fun beforeLaunch() {
        super.beforeLaunch()
        DataManager.saveDownloads(context, listOf(saved, missing))
    }

    /**
     * The URI of the item the playback service is playing, or null when nothing is loaded.
     */
    private fun playing() = servicePlayer.currentMediaItem?.localConfiguration?.uri

    @Test
    fun downloadsPlayFromTheirFileOrStreamAndAreDeleted() {
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }
        val file = File(music, "Midnight Train - The Lanterns.wav").apply { writeBytes(ByteArray(1024)) }
        clickIcon("设置")
        compose.onNodeWithText("下载管理").performScrollTo().performClick()
        waitForText("海边的信")
        click("Midnight Train")
        waitUntil { playing() == Uri.fromFile(file) }
        // Without its file a download streams again from the server.
        click("海边的信")
        waitUntil { playing().toString() == "${host.server.baseUrl}audio/tencent/1003.wav?q=14" }

        // Picks the delete icon of that one row only: the icon whose ancestor holds the song's
        // title.
        compose.onNode(hasContentDescription("删除") and hasAnyAncestor(hasText("Midnight Train"))).performClick()
        waitUntil { texts("Midnight Train").isEmpty() }
        assertEquals(listOf(missing), DataManager.getDownloads(context))
        assertFalse(file.exists())
        // Back leads to settings, and from there to the main screen.
        back()
        waitForText("夜间模式")
        back()
        waitUntil { texts("夜间模式").isEmpty() }
    }
}
