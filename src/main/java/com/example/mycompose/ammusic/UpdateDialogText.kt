package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Body of the update dialog: the new version and its changelog. The column scrolls because a long
 * changelog would otherwise push the buttons off screen.
 */
internal class UpdateDialogText(
    private val updateInfo: MutableState<UpdateInfo?>
) {
    @Composable
    operator fun invoke() {
        // With no info the body renders nothing.
        val info = updateInfo.value ?: return
        // rememberScrollState keeps the scroll position across recompositions of this body.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // The version gets a v prefix, so version 1.2 reads as v1.2.
            Text("新版本 v${info.version}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text(info.content, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
