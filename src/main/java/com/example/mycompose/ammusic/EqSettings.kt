/*
 * Equalizer state; defaults are disabled, five flat bands, no bass boost or virtualizer.
 */
package com.example.mycompose.ammusic

data class EqSettings(
    val enabled: Boolean = false,
    val preset: String = "正常",
    val bandLevels: List<Float> = listOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f),
    val bassBoost: Float = 0.0f,
    val virtualizer: Float = 0.0f
)
