/*
 * Wraps CrashScreen in ComposeEmptyActivityTheme with fixed arguments and supplies its two
 * actions. Copy puts the stored log on the clipboard under the label "Crash Log" and shows a
 * toast. Restart removes the crash_log entry from crashPref, starts the app's launcher intent and
 * finishes this activity.
 */
package com.example.mycompose.ammusic

import android.content.SharedPreferences

import androidx.compose.runtime.Composable

import com.example.mycompose.ammusic.ui.theme.ComposeEmptyActivityTheme

internal class CrashScreenContent(private val lastCrashLog: String, private val activity: MainActivity,
    private val crashPref: SharedPreferences
) {
    @Composable
    operator fun invoke() {
        ComposeEmptyActivityTheme(true, false) {
            CrashScreen(lastCrashLog, {
                val clipboard = activity.getSystemService(
                    android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                val clip = android.content.ClipData.newPlainText(
                    "Crash Log", lastCrashLog)
                clipboard.setPrimaryClip(clip)
                android.widget.Toast.makeText(activity,
                    "崩溃日志已复制！",
                    android.widget.Toast.LENGTH_SHORT).show()
            }, {
                // Drop the stored crash log and relaunch the app from its launcher entry
                crashPref.edit().remove("crash_log").apply()
                val intent = activity.packageManager.getLaunchIntentForPackage(
                    activity.packageName)
                ?.apply {
                        // CLEAR_TOP removes any activities above the launcher activity in its
                        // task, and NEW_TASK starts it as a task.
                        addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                activity.startActivity(intent)
                // Finishing closes the crash screen, so the relaunched activity is all that
                // remains.
                activity.finish()
            })
        }
    }
}
