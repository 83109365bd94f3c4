package com.example.mycompose.ammusic

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of a source chip on the Discover tab. */
internal class SourceChipLabel(
    private val source: MusicSource
) {
    /**
     * The label is the source's display name, which the tests also click by text.
     */
    @Composable
    operator fun invoke() {
        Text(source.displayName)
    }
}
