/*
 * Suspend block that returns what LocalMusicManager finds as the embedded cover URI of the song's
 * url; a null url throws.
 */
package com.example.mycompose.ammusic

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ExtractLocalCover(
    private val context: Context,
    private val song: SongItem,
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        return LocalMusicManager.extractEmbeddedCoverUri(context, song.url!!)
    }
}
