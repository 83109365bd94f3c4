/*
 * Builds file names for songs, checks the public Music folder for an existing copy, starts
 * downloads through the system DownloadManager and polls their progress. getBaseFileName feeds
 * both getFileName, used when enqueueing, and getDownloadedFile, used when checking, so a finished
 * download is found under the same name. Callers pass the id returned by downloadSong to
 * trackDownload, which suspends until the download ends and reports progress from 0 to 1.
 */
package com.example.mycompose.ammusic

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import kotlinx.coroutines.delay
import java.io.File
import java.util.Locale

object DownloadHelper {
    /**
     * List order matters: getDownloadedFile returns the first extension that exists on disk, and
     * getExtensionFromUrl accepts a path extension only if it appears here.
     */
    private val SUPPORTED_EXTENSIONS = listOf(".flac", ".mp3", ".m4a", ".ogg", ".wav", ".aac")

    private fun getBaseFileName(song: SongItem): String {
        // Removes the characters \ / : * ? " < > | so the name is one valid file name, e.g. song
        // "A/B" by "C" gives "AB - C".
        val safeSongName = song.song.replace(Regex("[\\\\/:*?\"<>|]"), "")
        val safeSingerName = song.singer.replace(Regex("[\\\\/:*?\"<>|]"), "")
        return "$safeSongName - $safeSingerName"
    }

    fun getExtensionFromUrl(url: String?): String {
        // A null URL, an unsupported extension and a parse failure all end in the ".mp3" default.
        if (url == null) return ".mp3"
        try {
            val uri = Uri.parse(url)
            val path = uri.path ?: ""
            val lastDotIndex = path.lastIndexOf('.')
            if (lastDotIndex != -1) {
                // Takes everything from the last dot of the path, excluding the query, and
                // lowercases it, e.g. path "/a/Song.FLAC" gives ".flac".
                val ext = path.substring(lastDotIndex).lowercase(Locale.getDefault())
                if (SUPPORTED_EXTENSIONS.contains(ext)) {
                    return ext
                }
            }
            // Fallback when the path has no supported extension: a case-insensitive search of the
            // whole URL, query included, checked in this order.
            if (url.contains(".flac", ignoreCase = true)) return ".flac"
            if (url.contains(".m4a", ignoreCase = true)) return ".m4a"
            if (url.contains(".ogg", ignoreCase = true)) return ".ogg"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ".mp3"
    }

    fun getFileName(song: SongItem): String {
        val ext = getExtensionFromUrl(song.url)
        return "${getBaseFileName(song)}$ext"
    }

    fun getDownloadedFile(context: Context, song: SongItem): File? {
        val baseName = getBaseFileName(song)
        // Looks only in the public Music directory, the same place downloadSong writes to.
        val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        
        for (ext in SUPPORTED_EXTENSIONS) {
            val file = File(musicDir, "$baseName$ext")
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    fun isSongDownloaded(context: Context, song: SongItem): Boolean {
        return getDownloadedFile(context, song) != null
    }

    fun downloadSong(context: Context, song: SongItem): Long? {
        // Returns null after a toast when there is nothing to download.
        if (song.url.isNullOrEmpty()) {
            Toast.makeText(context, "下载链接无效", Toast.LENGTH_SHORT).show()
            return null
        }

        return try {
            // Shares its base name with getDownloadedFile, so isSongDownloaded can find the file
            // once the download completes.
            val fileName = getFileName(song)
            val request = DownloadManager.Request(Uri.parse(song.url))
                .setTitle(song.song)
                .setDescription("正在下载: ${song.singer} ${getExtensionFromUrl(song.url).uppercase()}")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_MUSIC, fileName)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The id returned here identifies the download for trackDownload.
            manager.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "启动下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            null
        }
    }

    // Polls the download every 500 ms until it succeeds, fails or disappears.
    suspend fun trackDownload(
        context: Context,
        downloadId: Long,
        onProgress: (Float) -> Unit
    ): Boolean {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var downloading = true
        var success = false

        while (downloading) {
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = manager.query(query)
            
            // If the row is gone, for example after the download was removed, the loop stops and
            // the result is false.
            if (cursor != null && cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // Pending and paused statuses match no branch, so polling continues without a
                // progress update.
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        downloading = false
                        success = true
                        onProgress(1.0f)
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        val total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        // Total size can be unknown (not positive) early on; progress is then
                        // skipped. Example: 2,500,000 of 10,000,000 bytes reports 0.25.
                        if (total > 0) {
                            val downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            val progress = downloaded.toFloat() / total.toFloat()
                            onProgress(progress)
                        }
                    }
                    DownloadManager.STATUS_FAILED -> {
                        downloading = false
                        success = false
                    }
                }
            } else {
                downloading = false
            }
            // The cursor is closed on every pass, before the wait.
            cursor?.close()
            if (downloading) {
                // Cancelling the calling coroutine stops polling at this delay.
                delay(500)
            }
        }
        return success
    }
}
