package com.example.mycompose.ammusic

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
        assertTrue(isNewerVersion("1.9", "1.10"))
        assertTrue(isNewerVersion("1.2.3", "1.2.4"))
        assertTrue(isNewerVersion("1.2", "1.2.1"))
        assertFalse(isNewerVersion("1.2.0", "1.2"))
        assertFalse(isNewerVersion("2.0", "1.9.9"))
        assertFalse(isNewerVersion("1.0.0", "1.0.0"))
    }

    @Test
    fun downloadNamesDropIllegalCharactersAndKeepKnownExtensions() {
        val song = SongItem(1, "1", "A/B: C?", "D*E", url = "http://h/x/Song.FLAC?k=1")
        assertEquals("AB C - DE.flac", DownloadHelper.getFileName(song))
        assertEquals(".m4a", DownloadHelper.getExtensionFromUrl("http://h/get?file=a.m4a"))
        assertEquals(".mp3", DownloadHelper.getExtensionFromUrl("http://h/a.exe"))
        assertEquals(".mp3", DownloadHelper.getExtensionFromUrl(null))
        assertEquals(".wav", DownloadHelper.getExtensionFromUrl("http://h/audio/1.wav"))
    }

    @Test
    fun equalizerBandsGetUiLevelsInMillibelWithBassAndVirtualizerBoosts() {
        AudioEffectManager.init(7, ApplicationProvider.getApplicationContext())
        AudioEffectManager.applySettings(EqSettings(true, "自定义", listOf(3f, -2f, 0f, 1f, 20f), bassBoost = 50f, virtualizer = 10f))
        val field = AudioEffectManager::class.java.getDeclaredField("equalizer").apply { isAccessible = true }
        val eq = field.get(AudioEffectManager) as Equalizer
        assertTrue(eq.numberOfBands > 0)
        val levels = (0 until eq.numberOfBands).map { eq.getBandLevel(it.toShort()).toInt() }
        val ui = (0 until eq.numberOfBands).map { it * 5 / eq.numberOfBands }
        val expected = ui.map { i ->
            val base = listOf(300, -200, 0, 100, 2000)[i] + when (i) { 0 -> 300; 1 -> 150; 4 -> 30; else -> 0 }
            base.coerceIn(eq.bandLevelRange[0].toInt(), eq.bandLevelRange[1].toInt())
        }
        assertEquals(expected, levels)
        AudioEffectManager.applySettings(EqSettings(enabled = false))
        assertEquals(null, field.get(AudioEffectManager))
    }
}
