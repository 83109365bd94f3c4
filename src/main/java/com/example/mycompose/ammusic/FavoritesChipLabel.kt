package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Label of the built-in favourites chip: a small heart and "我的收藏", bold when selected. */
internal class FavoritesChipLabel(
    private val isFav: Boolean,
    private val textColor: Color
) {
    /**
     * The caller's textColor tints both the heart and the text so they always match. isFav changes
     * only the font weight.
     */
    @Composable
    operator fun invoke() {
        // fillMaxHeight centres the label in the 32dp chip the caller sizes.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text beside it names the chip, so the icon stays decorative.
            Icon(
                Icons.Rounded.Favorite,
                contentDescription = null,
                tint = textColor,
                modifier = Modifier.size(14.dp)
            )
            // Selection is shown by weight alone; the colour for the selected state comes from the
            // caller.
            Text(
                text = "我的收藏",
                color = textColor,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (isFav) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
