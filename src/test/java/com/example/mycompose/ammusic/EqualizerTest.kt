package com.example.mycompose.ammusic

import android.media.audiofx.Equalizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EqualizerTest : AppTest() {
    /**
     * The equalizer is a private field, so reflection is the only way to see whether one exists.
     */
    private fun effectEqualizer() =
        AudioEffectManager::class.java.getDeclaredField("equalizer").apply { isAccessible = true }.get(AudioEffectManager) as Equalizer?

    @Test
    fun switchingOnAndMovingABandSavesAndAppliesIt() {
        playAndOpenFullPlayer(MusicSource.TENCENT, "林", "晴天的风")
        clickIcon("均衡器")
        waitForText("启用均衡器")
        // No equalizer is built while the switch is off.
        assertNull(effectEqualizer())

        click("启用均衡器")
        compose.waitForIdle()
        assertTrue(DataManager.getEqSettings(context).enabled)
        val equalizer = effectEqualizer()
        assertNotNull(equalizer)

        // The 60Hz slider ends 8dp above its label and is 220dp tall: tap near its top.
        compose.onNodeWithText("60Hz").performTouchInput { click(Offset(centerX, -(8 + 200).dp.toPx())) }
        compose.waitForIdle()
        val level = DataManager.getEqSettings(context).bandLevels[0]
        // A tap near the top must give a clearly positive level.
        assertTrue("band 0 level $level", level > 5f)
        // The label shows the level rounded to whole decibels.
        waitForText("+${Math.round(level)} dB")
        assertTrue(equalizer!!.enabled)
        // When the player gets a new audio session, the effects are built again on it.
        compose.runOnUiThread { ((servicePlayer as ForwardingPlayer).wrappedPlayer as ExoPlayer).setAudioSessionId(4242) }
        // The identity check asks for a new equalizer object, not the old one set up again.
        waitUntil { effectEqualizer().let { it != null && it !== equalizer } }
        // Back goes where the close button does: to the full player.
        back()
        waitFor(hasContentDescription("收起"))
    }
}
