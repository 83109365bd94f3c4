/*
 * Checks that a crash log left in the crash preferences before launch makes the app show its crash
 * screen with that log. The screen copies the log to the clipboard. On restart it clears the
 * stored log, starts MainActivity with ACTION_MAIN and finishes the current activity.
 */
package com.example.mycompose.ammusic

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CrashScreenTest : AppTest() {
    private val log = "java.lang.IllegalStateException: boom\n\tat Foo.bar(Foo.kt:1)"
    private val prefs get() = context.getSharedPreferences("am_crash_prefs", Context.MODE_PRIVATE)

    override fun beforeLaunch() {
        super.beforeLaunch()
        prefs.edit().putString("crash_log", log).commit()
    }

    @Test
    fun storedCrashLogShowsCrashScreenThatCopiesAndRestarts() {
        waitForText("应用发生崩溃")
        waitForText(log)
        click("复制日志")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(log, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Held before the restart tap, so isFinishing is checked on the activity that showed the
        // crash screen.
        val activity = compose.activity
        click("重启应用")
        compose.waitForIdle()
        assertNull(prefs.getString("crash_log", null))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(activity.isFinishing)
    }
}
