/*
 * Marks the playlist as having more pages again, so a fresh list can offer loading more.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResetPlaylistPaging(
    private val hasMorePlaylist: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        hasMorePlaylist.value = true
    }
}
