/*
 * Runs as the keyed LaunchedEffect block of rememberMonetPlayerColors and writes its result into
 * that function's shared colors state.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extracts player colors from the image off the main thread, falling back when disabled or on failure.
 */
internal class ExtractPlayerColors(
    private val enabled: Boolean,
    private val imageSource: String?,
    private val colors: MutableState<PlayerMonetColors>,
    private val fallbackColors: PlayerMonetColors,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With extraction off or no source, the fallback is written at once and no IO work starts.
        if (!enabled || imageSource.isNullOrBlank()) {
            colors.value = fallbackColors
            return
        }
        // Only the decode runs on IO; the state write below happens back in the effect's context.
        val extracted = withContext(Dispatchers.IO) {
            decodeMonetColors(imageSource, context)
        }
        // A null result means the image could not be read, so the fallback replaces the colours of
        // the previous image.
        colors.value = extracted ?: fallbackColors
    }
}
