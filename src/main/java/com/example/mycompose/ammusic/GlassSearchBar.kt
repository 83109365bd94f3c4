/*
 * Keeps no state of its own: the caller supplies the query text and the isSearching flag and
 * receives every edit through onQueryChange. The field shows only what the caller passes back.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Rounded, translucent search field. The keyboard's search key and the trailing button both run
 * the search; while a search runs, the button becomes a small spinner so it cannot start another.
 */
@Composable
fun GlassSearchBar(query: String, onQueryChange: (String) -> Unit, onSearch: () -> Unit, isSearching: Boolean) {
    // Read during composition, so the fill colour follows the current theme whenever it
    // recomposes.
    val colorScheme = MaterialTheme.colorScheme
    // Half-alpha surfaceVariant gives the glass look. The same colour fills the focused, unfocused
    // and disabled containers, so the field keeps its tint when it gains focus.
    val glass = colorScheme.surfaceVariant.copy(alpha = 0.5f)
    // The field is controlled: a caller that ignores the value given to onQueryChange leaves the
    // visible text unchanged.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("搜索歌曲、歌手") },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        trailingIcon = {
            if (isSearching) {
                // Only the trailing button is swapped out; keyboardActions stays wired to
                // onSearch. The 20 dp size keeps the spinner inside the trailing icon slot.
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                // onSearch is passed directly as the click handler, the same callback the
                // keyboard's search key calls.
                IconButton(onClick = onSearch) {
                    Icon(Icons.Rounded.Search, contentDescription = "搜索")
                }
            }
        },
        // No indicator line: the rounded fill alone marks the field.
        colors = TextFieldDefaults.colors(
            focusedContainerColor = glass,
            unfocusedContainerColor = glass,
            disabledContainerColor = glass,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        )
    )
}
