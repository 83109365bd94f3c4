package com.example.mycompose.ammusic

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object HapticHelper {
    /** A short click vibration for taps; the haptic setting is passed in so callers stay one line. */
    fun playClick(context: Context, enabled: Boolean) {
        // Returning first means a disabled setting costs no system service lookup.
        if (!enabled) return
        // API 31 deprecates VIBRATOR_SERVICE in favour of the manager's default vibrator.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        when {
            // The predefined click feels the same as the system's own key feedback.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            // API 26 to 28 have no predefined click, so a 20 ms one-shot at the default amplitude
            // is used. Below 26, only the raw 20 ms call exists.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
            else -> @Suppress("DEPRECATION") vibrator.vibrate(20)
        }
    }
}
