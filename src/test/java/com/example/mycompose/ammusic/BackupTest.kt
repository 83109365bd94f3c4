/*
 * Checks the settings backup and restore round trip from end to end. Favourites, history and one
 * imported playlist are stored before launch. A backup is written through a faked create-document
 * result, and its JSON is read key by key with the app's own Gson. The lists are then emptied and
 * restored from the same file through a faked open-document result. Finally they are compared with
 * the seeds and looked for on the history, favourites and playlist screens.
 */
package com.example.mycompose.ammusic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BackupTest : AppTest() {
    private val favourite = SongItem(1001, "001StubTq1001", "晴天的风", "林小雨")
    private val played = SongItem(1002, "001StubTq1002", "Midnight Train", "The Lanterns")
    private val playlist = ImportedPlaylist("7001", PlaylistInfo("周末循环歌单"), listOf(SongItem(700004, song = "星河 #5", singer = "林小雨")))

    /**
     * Runs before the activity starts, so the first screen already has these three lists to back
     * up.
     */
    override fun beforeLaunch() {
        super.beforeLaunch()
        DataManager.saveFavorites(context, listOf(favourite))
        DataManager.saveHistory(context, listOf(played))
        DataManager.saveImportedPlaylists(context, listOf(playlist))
    }

    /** Taps a settings row that opens a document picker and answers the picker with file. */
    private fun pick(row: String, action: String, file: File) {
        compose.onNodeWithText(row).performScrollTo().performClick()
        val shadow = shadowOf(compose.activity)
        // The row tap must have started an activity for result. Answering that same intent with
        // RESULT_OK hands the file URI to the app's result callback.
        val intent = shadow.nextStartedActivityForResult.intent
        assertEquals(action, intent.action)
        shadow.receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun backupSavesAllListsAsJsonAndRestoreBringsThemBack() {
        val file = File(context.cacheDir, "backup.json")
        clickIcon("设置")
        pick("备份数据", Intent.ACTION_CREATE_DOCUMENT, file)
        waitUntil { ShadowToast.getTextOfLatestToast() == "备份成功" }
        val json = JsonParser.parseString(file.readText()).asJsonObject
        // Each top-level key holds an array. Reading it as Array<T> and turning it into a list
        // lets it be compared with the seeded lists by equals.
        fun <T> read(key: String, type: Class<Array<T>>) = DataManager.gson.fromJson(json[key], type).toList()
        assertEquals(listOf(favourite), read("favorites", Array<SongItem>::class.java))
        assertEquals(listOf(played), read("history", Array<SongItem>::class.java))
        assertEquals(listOf(playlist), read("playlists", Array<ImportedPlaylist>::class.java))

        // History is cleared through the settings row, while favourites and playlists are cleared
        // directly. The restore therefore has to rebuild all three.
        compose.onNodeWithText("清空历史").performScrollTo().performClick()
        DataManager.saveFavorites(context, emptyList())
        DataManager.saveImportedPlaylists(context, emptyList())
        pick("恢复备份", Intent.ACTION_OPEN_DOCUMENT, file)
        waitUntil { ShadowToast.getTextOfLatestToast() == "恢复成功" }
        assertEquals(listOf(favourite), DataManager.getFavorites(context))
        assertEquals(listOf(played), DataManager.getHistorySongs(context))
        assertEquals(listOf(playlist), DataManager.getImportedPlaylists(context))

        // Checks that the restored lists reach the screens, not just storage.
        clickIcon("返回")
        click("历史")
        waitForText("Midnight Train")
        click("收藏")
        waitForText("晴天的风")
        click("周末循环歌单")
        waitForText("星河 #5")
    }
}
