/*
 * Unit tests of DataManager's storage rules, run straight against the app's shared preferences
 * under Robolectric without the UI. History is written raw as HistoryItem JSON so tests can set
 * timestamps, then read back through getHistorySongs to check 30-day pruning, reordering and
 * moving a replayed song first. Playlists are checked for replace-by-id, downloads for one entry
 * per song id, and EQ settings for falling back to defaults.
 */
package com.example.mycompose.ammusic

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val a = SongItem(1, "a", "A", "x")
    private val b = SongItem(2, "b", "B", "y")
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    /**
     * Writes under the same preferences file and key the app reads, bypassing saveHistory so each
     * entry keeps the timestamp given here.
     */
    private fun storeHistory(vararg items: HistoryItem) {
        context.getSharedPreferences("am_music_data", Context.MODE_PRIVATE).edit()
            .putString("history_songs_v2", DataManager.gson.toJson(items.toList())).commit()
    }

    @Test
    fun historyIsPrunedAfterThirtyDaysOnlyWhenAutoClearIsOn() {
        val now = System.currentTimeMillis()
        // a is one day old and b is 31 days old, so only b is past the 30-day limit.
        storeHistory(HistoryItem(a, now - day), HistoryItem(b, now - 31 * day))
        DataManager.setAutoClearEnabled(context, false)
        assertEquals(listOf(a, b), DataManager.getHistorySongs(context))
        DataManager.setAutoClearEnabled(context, true)
        assertEquals(listOf(a), DataManager.getHistorySongs(context))
        DataManager.setAutoClearEnabled(context, false)
        // b does not come back: the read made with auto-clear on removed it from storage, not just
        // from the result.
        assertEquals("the pruned entry is gone for good", listOf(a), DataManager.getHistorySongs(context))
    }

    @Test
    fun reorderingHistoryKeepsTimestampsAndReplayingMovesToFront() {
        // At 29 days old both are inside the limit now, but two more days push an entry out.
        val old = System.currentTimeMillis() - 29 * day
        storeHistory(HistoryItem(a, old), HistoryItem(b, old))
        DataManager.saveHistory(context, listOf(b, a))
        // Replaying a moves it ahead of b, undoing the b, a order just saved.
        DataManager.addToHistory(context, a)
        assertEquals(listOf(a, b), DataManager.getHistorySongs(context))
        // b kept its old timestamp through the reorder, so it drops out once that is past 30 days.
        storeHistory(HistoryItem(b, old - 2 * day))
        DataManager.saveHistory(context, listOf(b, a))
        assertEquals(listOf(a), DataManager.getHistorySongs(context))
    }

    @Test
    fun importedPlaylistWithTheSameIdIsReplacedAndMovedToFront() {
        DataManager.addImportedPlaylist(context, ImportedPlaylist("1", PlaylistInfo("old"), listOf(a)))
        DataManager.addImportedPlaylist(context, ImportedPlaylist("2", PlaylistInfo("two"), emptyList()))
        // Same id "1" as the first: it replaces that entry with a new title and songs, and goes
        // before "2".
        DataManager.addImportedPlaylist(context, ImportedPlaylist("1", PlaylistInfo("new"), listOf(b)))
        val lists = DataManager.getImportedPlaylists(context)
        assertEquals(listOf("new", "two"), lists.map { it.info.title })
        assertEquals(listOf(b), lists[0].songs)
        DataManager.removeImportedPlaylist(context, "1")
        assertEquals(listOf("2"), DataManager.getImportedPlaylists(context).map { it.id })
    }

    @Test
    fun downloadsHoldEachSongOnceNewestFirst() {
        DataManager.addDownload(context, a)
        DataManager.addDownload(context, b)
        // A second download with id 1 is not added. The list stays b then a, with a still equal to
        // the original, whose url is unchanged.
        DataManager.addDownload(context, a.copy(url = "http://other"))
        assertEquals(listOf(b, a), DataManager.getDownloads(context))
        // Removal is by song id, here b's 2.
        DataManager.removeDownload(context, 2)
        assertEquals(listOf(a), DataManager.getDownloads(context))
    }

    @Test
    fun eqSettingsFallBackToFlatDefaults() {
        assertEquals(EqSettings(), DataManager.getEqSettings(context))
        // Unparsable JSON under the EQ key also gives the defaults instead of throwing.
        context.getSharedPreferences("am_music_data", Context.MODE_PRIVATE).edit().putString("eq_settings_v1", "{broken").commit()
        assertEquals(EqSettings(), DataManager.getEqSettings(context))
        val custom = EqSettings(true, "自定义", listOf(1f, 2f, 3f, 4f, 5f), 10f, 20f)
        DataManager.saveEqSettings(context, custom)
        assertEquals(custom, DataManager.getEqSettings(context))
    }
}
