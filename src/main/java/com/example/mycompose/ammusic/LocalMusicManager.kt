/*
 * Finds the device's music through MediaStore, caches embedded cover art as JPEG files in the app
 * cache "covers" folder, and reads lyrics from a sibling LRC file or from audio tags. scanDevice
 * runs on the IO dispatcher and calls getCoverPath for each track, so the first scan may extract
 * many covers while later scans reuse the cached files. Both cover helpers write to the same
 * folder but under different file names, so one song's cover may be stored twice.
 * extractEmbeddedCoverUri and getLyrics do blocking file work on the caller's thread.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

object LocalMusicManager {

    suspend fun scanDevice(context: Context): List<SongItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<SongItem>()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val proj = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA
        )
        // Keeps only music entries of at least 30000 ms (30 s); rows come back newest-added first.
        val sel = "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.DURATION} >= 30000"
        val cursor = context.contentResolver.query(uri, proj, sel, null, "${MediaStore.Audio.Media.DATE_ADDED} DESC")

        cursor?.use {
            val idIdx = it.getColumnIndex(MediaStore.Audio.Media._ID)
            val titleIdx = it.getColumnIndex(MediaStore.Audio.Media.TITLE)
            val artistIdx = it.getColumnIndex(MediaStore.Audio.Media.ARTIST)
            val dataIdx = it.getColumnIndex(MediaStore.Audio.Media.DATA)

            while (it.moveToNext()) {
                val id = it.getLong(idIdx)
                val title = it.getString(titleIdx) ?: "未知"
                val artist = it.getString(artistIdx) ?: "未知歌手"
                val path = it.getString(dataIdx)
                
                // Rows whose path is null or no longer on disk are skipped, so the list can be
                // shorter than the cursor.
                if (path != null && File(path).exists()) {
                    val cover = getCoverPath(context, path, id)
                    list.add(SongItem(id, "local", title, artist, cover, path))
                }
            }
        }
        list
    }

    /**
     * Returns the cached or newly written cover path keyed by MediaStore id. It returns an empty
     * string when there is no embedded picture or extraction fails, and that result is not cached,
     * so extraction is retried on each scan.
     */
    private fun getCoverPath(context: Context, audioPath: String, id: Long): String {
        val cacheDir = File(context.cacheDir, "covers").apply { mkdirs() }
        val coverFile = File(cacheDir, "cover_$id.jpg")
        
        if (coverFile.exists()) return coverFile.absolutePath
        
        return try {
            val mmr = MediaMetadataRetriever()
            // The finally block releases the retriever even when setDataSource throws.
            val pic = try { mmr.setDataSource(audioPath); mmr.embeddedPicture } finally { mmr.release() }
            if (pic != null) {
                FileOutputStream(coverFile).use { it.write(pic) }
                coverFile.absolutePath
            } else ""
        } catch (e: Exception) { "" }
    }

    fun extractEmbeddedCoverUri(context: Context, filePath: String): String? {
        return try {
            val file = File(filePath)
            if (!file.exists()) return null
            val cacheDir = File(context.cacheDir, "covers").also { it.mkdirs() }
            // The name comes from the path's hash code, not a MediaStore id, so callers need only
            // a file path.
            val coverFile = File(cacheDir, "embedded_${filePath.hashCode()}.jpg")
            if (coverFile.exists()) return coverFile.absolutePath
            
            val mmr = MediaMetadataRetriever()
            // The elvis applies to the whole try expression, so null is returned with nothing
            // written when the file has no embedded picture.
            val pic = try { mmr.setDataSource(filePath); mmr.embeddedPicture } finally { mmr.release() } ?: return null
            FileOutputStream(coverFile).use { it.write(pic) }
            coverFile.absolutePath
        } catch (e: Exception) { null }
    }

    fun getLyrics(audioPath: String): String? {
        return try {
            // 1. 尝试读取外部LRC文件
            val file = File(audioPath)
            // For /x/song.mp3 this looks for /x/song.lrc; an external file takes priority over
            // embedded tags.
            val lrcFile = File(file.parent, "${file.nameWithoutExtension}.lrc")
            if (lrcFile.exists()) return lrcFile.readText()

            // 2. 尝试从音频标签中读取内嵌歌词
            val audioFile = AudioFileIO.read(file)
            val tag = audioFile.tag
            val embeddedLyrics = tag?.getFirst(FieldKey.LYRICS)
            // An empty tag value is treated the same as no lyrics.
            if (!embeddedLyrics.isNullOrEmpty()) return embeddedLyrics
            
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
