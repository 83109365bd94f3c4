/*
 * Renders a centred column of an icon, a title, a subtitle, a 试试搜索 label and a sideways-scrolling
 * row of suggestion chips. The chips are built from the fixed SUGGESTIONS list. Tapping a chip
 * passes its keyword to executeSearch unchanged. The class keeps no state except the remembered
 * scroll position of the chip row.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Welcome item of the empty Discover tab: a greeting and a few suggested searches. A suggestion
 * goes through executeSearch, which also fills the search box, so load-more continues that query.
 */
internal class DiscoverWelcome(
    private val executeSearch: (String) -> Unit
) {
    /**
     * itemScope is the scope of the lazy-list item that hosts this welcome block.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The 32dp top padding and the 16, 8, 24 and 8dp spacers below set the vertical rhythm
        // from the icon down to the chips.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Rounded.MusicNote,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(56.dp)
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "发现好音乐",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "搜索你喜欢的歌曲、歌手",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.Gray
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = "试试搜索",
                style = MaterialTheme.typography.labelMedium,
                color = Color.Gray
            )
            Spacer(Modifier.height(8.dp))
            // Scrolls sideways so the chips fit on narrow screens without wrapping.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chips appear in list order, so adding a keyword to SUGGESTIONS adds a chip with
                // no other change.
                SUGGESTIONS.forEach { keyword ->
                    SuggestionChip(
                        onClick = { executeSearch(keyword) },
                        label = { Text(keyword) }
                    )
                }
            }
        }
    }

    private companion object {
        /**
         * Each keyword is used both as the chip label and as the exact query text.
         */
        val SUGGESTIONS = listOf("周杰伦", "陈奕迅", "林俊杰", "邓紫棋")
    }
}
