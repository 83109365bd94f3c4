/*
 * Keeps one set of Android audio effects (equalizer, bass boost, virtualizer, loudness enhancer)
 * for a single audio session and maps saved EQ settings onto them. init records the session id and
 * applies settings read from DataManager. applySettings builds the effects when needed, then sets
 * their enabled flags, strengths and band levels. release frees all four effects and clears their
 * fields. The session id and effect fields are shared state, so applySettings does nothing until
 * init has stored a nonzero session id.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer

object AudioEffectManager {
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Zero means no session yet; applySettings returns early while it stays zero.
     */
    private var currentSessionId = 0

    fun init(sessionId: Int, context: Context) {
        // Effects are bound to one session, so those of an old session are freed and built again.
        if (sessionId != currentSessionId) release()
        currentSessionId = sessionId
        val settings = DataManager.getEqSettings(context)
        applySettings(settings)
    }

    fun applySettings(settings: EqSettings) {
        if (currentSessionId == 0) return
        if (!settings.enabled) {
            release()
            return
        }

        // Effects are only built when the equalizer is null, so a failed equalizer constructor
        // makes every call free and retry all four, and a non-null one skips creating the others.
        if (equalizer == null) {
            release()
            try { equalizer = Equalizer(0, currentSessionId) } catch (e: Exception) { e.printStackTrace() }
            try { bassBoost = BassBoost(0, currentSessionId) } catch (e: Exception) { e.printStackTrace() }
            try { virtualizer = Virtualizer(0, currentSessionId) } catch (e: Exception) { e.printStackTrace() }
            try { loudnessEnhancer = LoudnessEnhancer(currentSessionId) } catch (e: Exception) { e.printStackTrace() }
        }

        try { equalizer?.enabled = true } catch (_: Exception) {}
        try { bassBoost?.enabled = settings.bassBoost > 0 } catch (_: Exception) {}
        try { virtualizer?.enabled = settings.virtualizer > 0 } catch (_: Exception) {}
        // The loudness enhancer has no setting of its own and is switched on by the bass boost
        // value.
        try { loudnessEnhancer?.enabled = settings.bassBoost > 0 } catch (_: Exception) {}

        try {
            if (bassBoost?.strengthSupported == true) {
                // The setting is scaled by ten, so a bass boost of 50 gives strength 500 and a
                // target gain of 750.
                bassBoost?.setStrength((settings.bassBoost * 10).toInt().toShort())
            }
            // 响度增益随低音强度放大
            loudnessEnhancer?.setTargetGain((settings.bassBoost * 15).toInt())
        } catch (_: Exception) {}

        // 3D 空间音效 (Virtualizer)
        try {
            virtualizer?.forceVirtualizationMode(1)
            if (virtualizer?.strengthSupported == true) {
                virtualizer?.setStrength((settings.virtualizer * 10).toInt().toShort())
            }
        } catch (_: Exception) {}

        try {
            val bands = equalizer?.numberOfBands ?: 0
            val minRange = equalizer?.bandLevelRange?.get(0) ?: -1500
            val maxRange = equalizer?.bandLevelRange?.get(1) ?: 1500

            for (i in 0 until bands) {
                // Spreads the hardware bands over five UI bands: with 10 bands, band 7 reads UI
                // index 7*5/10 = 3, and the index stays below 5.
                val uiIndex = i * 5 / bands.coerceAtLeast(1)
                if (uiIndex < settings.bandLevels.size) {
                    val uiLevel = settings.bandLevels[uiIndex]
                    // A UI level is scaled by 100, so 3.0 becomes 300 before the extra boosts are
                    // added.
                    var targetLevel = (uiLevel * 100).toInt()

                    // 叠加底层滤波器补充（对低频和泛音）
                    if (uiIndex == 0) targetLevel += (settings.bassBoost * 6).toInt()
                    // With bass boost 50, UI band 0 gains 300 more and band 1 gains 150, before
                    // clamping.
                    if (uiIndex == 1) targetLevel += (settings.bassBoost * 3).toInt()
                    if (uiIndex == 4) targetLevel += (settings.virtualizer * 3).toInt()

                    // 限制在硬件支持的增益范围内
                    targetLevel = targetLevel.coerceIn(minRange.toInt(), maxRange.toInt())

                    equalizer?.setBandLevel(i.toShort(), targetLevel.toShort())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each field is cleared after its release, so a second call finds all four null and does
     * nothing, and the next applySettings builds them again.
     */
    fun release() {
        equalizer?.release()
        equalizer = null
        bassBoost?.release()
        bassBoost = null
        virtualizer?.release()
        virtualizer = null
        loudnessEnhancer?.release()
        loudnessEnhancer = null
    }
}
