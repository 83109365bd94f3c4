/*
 * Checks the local music tab against a media store backed by a real in-memory SQLite table,
 * registered under the "media" authority, so the app's own query decides which rows come back. The
 * rows differ in duration, music flag, date and whether their file exists. The test checks which
 * titles show, that a tapped one plays from its file, and that the oldest of a long list can be
 * scrolled to and played.
 */
package com.example.mycompose.ammusic

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** A MediaStore stand-in: a real SQLite table, so the app's own selection and order decide the rows. */
class FakeMediaStore(rows: List<Array<Any?>>) : ContentProvider() {
    /**
     * A null path gives an in-memory database for each provider. Each row is bound as arguments in
     * the column order of the CREATE TABLE.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE audio (_id INTEGER, title TEXT, artist TEXT, _data TEXT, duration INTEGER, is_music INTEGER, date_added INTEGER)")
        rows.forEach { execSQL("INSERT INTO audio VALUES (?,?,?,?,?,?,?)", it) }
    }
    override fun onCreate() = true
    /**
     * Projection, selection, arguments and sort order go straight to SQLite with no group or
     * having clause, so the app's own filter and order are applied as sent.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("audio", p, s, a, null, null, o)
    override fun getType(uri: Uri): String? = null
    /**
     * The write calls do nothing, since the test only reads.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class LocalMusicTest : AppTest() {
    @Test
    fun localTabListsLongMusicFilesThatExistAndPlaysTheTappedOne() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val dir = File(app.cacheDir, "music").apply { mkdirs() }
        val song = File(dir, "river.wav").apply { writeBytes(ByteArray(2048)) }
        val older = File(dir, "dawn.wav").apply { writeBytes(ByteArray(2048)) }
        // Only song and older are written; row 5's file never is. The 16 tracks have ids 8 to 23
        // and dates 97 down to 82, so by date newest first they follow Dawn at 100, with Track 18
        // last.
        ShadowContentResolver.registerProviderInternal("media", FakeMediaStore(listOf<Array<Any?>>(
            arrayOf(1, "River Song", "Local Band", song.path, 180_000, 1, 200),
            arrayOf(2, "Dawn", "Local Band", older.path, 30_000, 1, 100),
            arrayOf(3, "Short Clip", "Local Band", song.path, 29_999, 1, 300),
            arrayOf(4, "Ringtone", "Phone", song.path, 60_000, 0, 400),
            arrayOf(5, "Gone", "Local Band", File(dir, "gone.mp3").path, 200_000, 1, 500)
        ) + (3..18).map { arrayOf<Any?>(5 + it, "Track $it", "Local Band", song.path, 60_000, 1, 100 - it) }))
        // Granted before the tab is opened, so the app can read the audio rows when it checks for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)

        waitForText("发现")
        click("本地")
        waitForText("River Song")
        // Clips under 30 s, non-music and missing files are left out.
        assertEquals(listOf(1, 1, 0, 0, 0), listOf("River Song", "Dawn", "Short Clip", "Ringtone", "Gone").map { texts(it).size })
        click("Dawn")
        waitUntil { servicePlayer.currentMediaItem?.localConfiguration?.uri == Uri.fromFile(older) }
        assertEquals("Dawn", servicePlayer.mediaMetadata.title.toString())

        // The oldest of the 18 songs comes last; scrolled to, it shows above the mini player and the bars.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Local Band", substring = true))).performScrollToNode(hasText("Track 18"))
        click("Track 18")
        waitUntil { servicePlayer.mediaMetadata.title.toString() == "Track 18" }
    }
}
