/*
 * Checks rules that need no screen: numeric version comparison, cleaned-up download file names and
 * extensions, and how equalizer settings become band levels in millibel under Robolectric.
 */
package com.example.mycompose.ammusic

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun versionsAreComparedPartByPartAsNumbers() {
        // Parts compare as numbers, so 10 is above 9, where a string comparison would put it
        // below; the second argument is the one tested for being newer.
        assertTrue(isNewerVersion("1.9", "1.10"))
        assertTrue(isNewerVersion("1.2.3", "1.2.4"))
        assertTrue(isNewerVersion("1.2", "1.2.1"))
        // A trailing zero part adds nothing, so 1.2.0 is not newer than 1.2.
        assertFalse(isNewerVersion("1.2.0", "1.2"))
        assertFalse(isNewerVersion("2.0", "1.9.9"))
        assertFalse(isNewerVersion("1.0.0", "1.0.0"))
    }

    @Test
    fun downloadNamesDropIllegalCharactersAndKeepKnownExtensions() {
        val song = SongItem(1, "1", "A/B: C?", "D*E", url = "http://h/x/Song.FLAC?k=1")
        // Slash, colon, question mark and asterisk are dropped, and the extension is taken
        // lowercased from the URL path, with the query ignored.
        assertEquals("AB C - DE.flac", DownloadHelper.getFileName(song))
        assertEquals(".m4a", DownloadHelper.getExtensionFromUrl("http://h/get?file=a.m4a"))
        // An unknown extension or a null URL falls back to .mp3, while an extension inside the
        // query, as in a.m4a, is still found.
        assertEquals(".mp3", DownloadHelper.getExtensionFromUrl("http://h/a.exe"))
        assertEquals(".mp3", DownloadHelper.getExtensionFromUrl(null))
        assertEquals(".wav", DownloadHelper.getExtensionFromUrl("http://h/audio/1.wav"))
    }

    @Test
    fun equalizerBandsGetUiLevelsInMillibelWithBassAndVirtualizerBoosts() {
        AudioEffectManager.init(7, ApplicationProvider.getApplicationContext())
        AudioEffectManager.applySettings(EqSettings(enabled = true))
        // The equalizer is private, so it is read by reflection to check its band levels.
        val field = AudioEffectManager::class.java.getDeclaredField("equalizer").apply { isAccessible = true }
        val eq = field.get(AudioEffectManager) as Equalizer
        // Robolectric's equalizer has five bands but no level range; give it a device's ±15 dB.
        AudioEffect::class.java.getMethod("setParameter", IntArray::class.java, ShortArray::class.java)
            .invoke(eq, intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(-1500, 1500))
        AudioEffectManager.applySettings(EqSettings(true, "自定义", listOf(3f, -2f, 0f, 1f, 20f), bassBoost = 50f, virtualizer = 10f))
        val levels = (0 until eq.numberOfBands).map { eq.getBandLevel(it.toShort()).toInt() }
        // Plain gains become dB times 100, so 1 dB gives 100; 20 dB is capped at the 1500 set
        // above; the first two bands differ from plain gain by the boosts.
        assertEquals(listOf(600, -50, 0, 100, 1500), levels)
        AudioEffectManager.applySettings(EqSettings(enabled = false))
        // Turning effects off leaves the equalizer field null.
        assertEquals(null, field.get(AudioEffectManager))
    }
}
