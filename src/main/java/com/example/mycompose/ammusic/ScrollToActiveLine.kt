/*
 * A suspending action that animates the lyrics list so the active line moves to the top. It does
 * nothing when there are no lyrics or while the user is touching the list.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ScrollToActiveLine(
    private val lyrics: List<LyricLine>,
    private val listState: LazyListState,
    private val isUserInteracting: MutableState<Boolean>,
    private val activeIndex: State<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (lyrics.isEmpty() || isUserInteracting.value) return
        try {
            // An offset of 0 aligns the item's top with the top edge of the list.
            listState.animateScrollToItem(activeIndex.value, 0)
        } catch (e: Exception) {
            // Scroll failures are ignored
        }
    }
}
