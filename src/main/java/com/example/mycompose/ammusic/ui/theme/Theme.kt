/*
 * Supplies the app's MaterialTheme colour scheme. With dynamicColor on and Android 12 or later, it
 * uses the system's dynamic scheme for light or dark mode; otherwise it uses one of two fixed
 * schemes.
 */
package com.example.mycompose.ammusic.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed dark scheme; any colour not set here keeps the default from darkColorScheme.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFF8A8A),
    onPrimary = Color(0xFF561D1E),
    primaryContainer = Color(0xFF733333),
    secondary = Color(0xFFE7BDB9),
    tertiary = Color(0xFFE0C38C),
    background = Color(0xFF121212),
    surface = Color(0xFF121212)
)

/**
 * Fixed light scheme; any colour not set here keeps the default from lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFFC62F3A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDAD8),
    secondary = Color(0xFF775654),
    tertiary = Color(0xFF735B2E),
    background = Color(0xFFFFFBFF),
    surface = Color(0xFFFFFBFF)
)

/**
 * darkTheme follows the system setting unless the caller passes a value, and dynamicColor defaults
 * to on.
 */
@Composable
fun ComposeEmptyActivityTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Wallpaper-based colours exist only from Android 12; older systems keep the fixed schemes.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // Reached when dynamic colour is off or the SDK is below S.
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
