/*
 * Turns an image reference string into PlayerMonetColors: decodeMonetColors trims it, has
 * loadMonetBitmap fetch a bitmap and passes it to buildPlayerMonetColors. Any failure yields null.
 */
package com.example.mycompose.ammusic

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.net.URL
import java.util.Locale

internal fun decodeMonetColors(
    imageSource: String,
    context: Context
): PlayerMonetColors? {
    return try {
        val source = imageSource.trim()
        // An unmatched source or bytes BitmapFactory cannot decode stop here with null.
        val bitmap = loadMonetBitmap(source, context) ?: return null
        buildPlayerMonetColors(bitmap)
    } catch (e: Throwable) {
        // Catching Throwable also absorbs network IOExceptions and OutOfMemoryError.
        null
    }
}

/**
 * Loads the bitmap from a content/file/resource URI, an http(s) URL or a local file path, in that order.
 */
internal fun loadMonetBitmap(
    source: String,
    context: Context
): Bitmap? {
    val parsedUri = runCatching { Uri.parse(source) }.getOrNull()
    val androidUriScheme = parsedUri != null &&
        !parsedUri.scheme.isNullOrBlank() &&
        parsedUri.scheme!!.lowercase(Locale.getDefault()) in setOf(
            ContentResolver.SCHEME_CONTENT,
            ContentResolver.SCHEME_FILE,
            ContentResolver.SCHEME_ANDROID_RESOURCE
        )
    if (androidUriScheme && parsedUri != null) {
        return context.contentResolver.openInputStream(parsedUri)?.use(BitmapFactory::decodeStream)
    }
    if (parsedUri != null && parsedUri.scheme?.lowercase(Locale.getDefault()) in setOf("http", "https")) {
        return URL(source).openStream().use(BitmapFactory::decodeStream)
    }
    // Strings without a recognised scheme, such as "/sdcard/a.jpg", are read as plain paths.
    val file = File(source)
    if (file.exists()) {
        return BitmapFactory.decodeFile(file.absolutePath)
    }
    return null
}
