package com.example.mycompose.ammusic

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaylistTest : AppTest() {
    override fun beforeLaunch() {
        super.beforeLaunch()
        DataManager.saveImportedPlaylists(context, listOf(ImportedPlaylist("7002", PlaylistInfo("深夜电台"), listOf(SongItem(1002, "001StubTq1002", "Midnight Train", "The Lanterns")))))
    }

    /**
     * Runs at most `frames` rounds and stops early once done() holds. Each round drains the main
     * looper, advances one frame and sleeps 5 ms so the server threads can answer.
     */
    private fun step(frames: Int, done: () -> Boolean) = repeat(frames) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeByFrame()
        Thread.sleep(5)
    }

    @Test
    fun importedPlaylistShowsPagesLoadsMoreAndIsDeletedByLongPress() {
        clickIcon("设置")
        compose.onNodeWithText("导入歌单").performScrollTo()
        // The dialog focuses its field, and while a field in a dialog has focus Robolectric's
        // auto-advancing clock never finds the app idle, so frames are stepped by hand until the
        // import has closed the dialog.
        compose.mainClock.autoAdvance = false
        click("导入歌单")
        step(100) { false }
        compose.onNodeWithText("歌单链接或 ID").performTextInput("https://share.example/playlist?id=7001&from=app")
        click("导入")
        // Up to 1000 frames for the import to be saved.
        step(1000) { DataManager.getImportedPlaylists(context).isNotEmpty() }
        // Twenty more frames let the dialog close before the clock runs by itself again.
        step(20) { false }
        compose.mainClock.autoAdvance = true
        clickIcon("返回")
        click("收藏")
        // The new playlist is selected, showing its title and its first page of 60 songs.
        waitForText("周末循环歌单 (60首)")
        waitForText("晴天的风 #1")

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("加载更多"))
        // The other playlist is opened while the next page is still on its way.
        host.server.playlistGate = CountDownLatch(1)
        click("加载更多")
        // Waits until the page 2 request has reached the server, so the switch below happens while
        // its answer is held.
        waitUntil { host.server.requests.any { it.contains("dissinfo") && it.contains("page=2") } }
        click("深夜电台")
        // Releases the held page only after the other playlist is shown.
        host.server.playlistGate!!.countDown()
        // 75 = the first page of 60 plus the 15 songs of page 2.
        waitUntil { DataManager.getImportedPlaylists(context).any { it.songs.size == 75 } }
        // The late page is still stored on 7001 although 7002 was open. The new import is listed
        // ahead of the playlist saved before launch.
        assertEquals(listOf("7001" to 75, "7002" to 1), DataManager.getImportedPlaylists(context).map { it.id to it.songs.size })
        waitForText("深夜电台 (1首)")
        click("周末循环歌单")
        waitForText("周末循环歌单 (75首)")

        compose.onNodeWithText("周末循环歌单").performTouchInput { longClick() }
        waitForText("删除歌单")
        click("删除")
        waitForText("暂无收藏歌曲")
        // Only the playlist saved before launch is left.
        assertEquals(listOf("7002"), DataManager.getImportedPlaylists(context).map { it.id })
    }
}
