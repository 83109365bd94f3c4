package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Label of an imported playlist chip: its title on one line, bold when selected. */
internal class PlaylistChipLabel(
    private val isSelected: Boolean,
    private val textColor: Color,
    private val pl: ImportedPlaylist
) {
    /**
     * All inputs are plain values fixed at construction, so a selection change needs a new label
     * instance.
     */
    @Composable
    operator fun invoke() {
        // The width cap keeps one long title from pushing the other chips out of reach.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = 160.dp)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // One line with an ellipsis, together with the 160dp cap, keeps every chip the same
            // height. An empty title leaves only the padding.
            Text(
                text = pl.info.title,
                color = textColor,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
