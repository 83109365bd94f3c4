/*
 * Feeds the lyrics list's interaction stream into a LyricsDragCollector bound to isDragged;
 * collect keeps suspending until the calling coroutine is cancelled.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TrackLyricsDrag(
    private val listState: LazyListState,
    private val isDragged: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.interactionSource.interactions.collect(LyricsDragCollector(isDragged))
    }
}
