package com.example.mycompose.ammusic

import android.graphics.Bitmap
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * The colours of the full player, taken from the cover (or the custom background) so the screen
 * matches the artwork.
 */
data class PlayerMonetColors(
    val background: Color,
    val accent: Color,
    val onBackground: Color,
    val secondaryText: Color,
    val buttonContainer: Color,
    val onButton: Color
) {
    companion object {
        /**
         * Colours used while no artwork colours are known, taken from the app theme so the player
         * looks like the rest of the app.
         */
        fun fromScheme(scheme: ColorScheme): PlayerMonetColors = PlayerMonetColors(
            background = scheme.background,
            accent = scheme.primary,
            onBackground = scheme.onBackground,
            secondaryText = scheme.onBackground.copy(alpha = 0.7f),
            buttonContainer = scheme.primary,
            onButton = scheme.onPrimary
        )
    }
}

/**
 * Builds player colours from a bitmap: the average colour gives a darkened background, and the
 * most common saturated hue gives the accent. Text is white or black by luminance so it stays
 * readable.
 */
fun buildPlayerMonetColors(bitmap: Bitmap): PlayerMonetColors {
    // 16x16 is plenty for colour statistics and keeps the work tiny even for large covers.
    val small = Bitmap.createScaledBitmap(bitmap, 16, 16, true)
    // getPixels fills one ARGB int per pixel, row by row with a stride of 16, so the array holds
    // exactly the 256 scaled pixels.
    val pixels = IntArray(16 * 16)
    small.getPixels(pixels, 0, 16, 0, 0, 16, 16)

    var sumR = 0L
    var sumG = 0L
    var sumB = 0L
    // Saturated pixels are grouped into 12 hue buckets; each keeps its colour sums and a weight.
    val bucketR = LongArray(12)
    val bucketG = LongArray(12)
    val bucketB = LongArray(12)
    val bucketCount = IntArray(12)
    val bucketWeight = FloatArray(12)
    for (p in pixels) {
        // Only the colour channels are read; alpha is ignored, so transparent pixels count with
        // their stored colour.
        val r = (p shr 16) and 0xFF
        val g = (p shr 8) and 0xFF
        val b = p and 0xFF
        sumR += r
        sumG += g
        sumB += b
        val hsv = rgbToHsv(r, g, b)
        // Greys and near-black pixels say nothing about the artwork's hue.
        if (hsv[1] > 0.25f && hsv[2] > 0.2f) {
            // Hue runs from 0 to just under 360, so dividing by 30 gives buckets 0 to 11. For
            // example, a hue of 45 falls into bucket 1, and 359.99 into bucket 11.
            val bucket = (hsv[0] / 30f).toInt().coerceIn(0, 11)
            bucketR[bucket] += r.toLong()
            bucketG[bucket] += g.toLong()
            bucketB[bucket] += b.toLong()
            bucketCount[bucket]++
            bucketWeight[bucket] += hsv[1]
        }
    }
    val n = pixels.size
    // This averages all 256 pixels, greys included, with integer division that truncates each
    // channel.
    val dominantHsv = rgbToHsv((sumR / n).toInt(), (sumG / n).toInt(), (sumB / n).toInt())

    // Dark enough that white text reads well, but keeping the artwork's hue.
    val background = Color.hsv(dominantHsv[0], dominantHsv[1].coerceAtMost(0.6f), dominantHsv[2].coerceAtMost(0.28f))

    // A bucket's weight is the sum of its pixels' saturation, so vivid hues beat merely common
    // ones. When no pixel passes the filter, every weight is 0 and index 0 wins with a count of 0,
    // which sends it to the grey fallback.
    val best = bucketWeight.indices.maxByOrNull { bucketWeight[it] } ?: -1
    val accentHsv = if (best >= 0 && bucketCount[best] > 0) {
        val c = bucketCount[best]
        rgbToHsv((bucketR[best] / c).toInt(), (bucketG[best] / c).toInt(), (bucketB[best] / c).toInt())
    } else {
        // A greyscale cover has no hue of its own, so the accent is a light grey.
        floatArrayOf(dominantHsv[0], 0f, 0.85f)
    }
    // Bright enough to stand out against the dark background.
    val accent = Color.hsv(accentHsv[0], accentHsv[1].coerceAtMost(0.8f), accentHsv[2].coerceAtLeast(0.75f))

    // The background's value is capped at 0.28, so its luminance stays well below 0.5 and this
    // picks white.
    val onBackground = if (background.luminance() > 0.5f) Color.Black else Color.White
    val onButton = if (accent.luminance() > 0.5f) Color.Black else Color.White
    // A bitmap that is already 16x16 can come back from createScaledBitmap as the same object.
    // Only a separate copy is recycled, so the caller's bitmap is left usable.
    if (small !== bitmap) small.recycle()
    return PlayerMonetColors(
        background = background,
        accent = accent,
        onBackground = onBackground,
        secondaryText = onBackground.copy(alpha = 0.7f),
        buttonContainer = accent,
        onButton = onButton
    )
}

/** Hue in degrees (0..360), saturation and value in 0..1. */
private fun rgbToHsv(r: Int, g: Int, b: Int): FloatArray {
    val rf = r / 255f
    val gf = g / 255f
    val bf = b / 255f
    val max = maxOf(rf, gf, bf)
    val min = minOf(rf, gf, bf)
    val delta = max - min
    val hue = when {
        delta == 0f -> 0f
        // With red as the maximum, the result can be negative. For example, (255, 0, 128) gives 60
        // * -0.5 = -30, which the shift below turns into 330.
        max == rf -> 60f * (((gf - bf) / delta) % 6f)
        max == gf -> 60f * (((bf - rf) / delta) + 2f)
        else -> 60f * (((rf - gf) / delta) + 4f)
    }.let { if (it < 0f) it + 360f else it }
    // For black, max is 0, so saturation is defined as 0 rather than dividing by zero.
    val saturation = if (max == 0f) 0f else delta / max
    // The cap below 360 keeps the bucket index at 11 or less.
    return floatArrayOf(hue.coerceIn(0f, 359.99f), saturation, max)
}
