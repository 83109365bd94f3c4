/*
 * Scrolls the lyric list so the active line sits at the top, unless the user is touching the list
 * or there are no lyrics.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class CatchUpToActiveLine(
    private val lyrics: List<LyricLine>,
    private val listState: LazyListState,
    private val isUserInteracting: MutableState<Boolean>,
    private val activeIndex: State<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (isUserInteracting.value || lyrics.isEmpty()) return
        try {
            // activeIndex is read when the scroll starts, and offset 0 aligns that line with the
            // top of the viewport.
            listState.animateScrollToItem(activeIndex.value, 0)
        } catch (e: Exception) {
            // Scroll failures are ignored
        }
    }
}
