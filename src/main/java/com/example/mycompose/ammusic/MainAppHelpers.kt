package com.example.mycompose.ammusic

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * True when [remote] is a higher dotted version than [current]. Parts are compared as numbers, so
 * "1.10" is newer than "1.9"; missing or non-numeric parts count as 0, so "1.2" equals "1.2.0".
 */
fun isNewerVersion(current: String, remote: String): Boolean {
    // Empty or non-numeric parts become 0, so "1.beta" reads as 1.0 and an empty string as 0.
    val a = current.trim().split(".").map { it.trim().toIntOrNull() ?: 0 }
    val b = remote.trim().split(".").map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        // The first differing part decides. For current 1.9.3 and remote 1.10, part two gives 9
        // against 10, so the result is true without reading further.
        if (x != y) return y > x
    }
    // Versions that are equal after zero padding are not newer.
    return false
}

/** Walks the ContextWrapper chain (e.g. from LocalContext) to the hosting activity, if any. */
fun Context.findActivity(): Activity? {
    var context: Context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
