/*
 * Lays out a full-screen column: a heading in the error colour, a short explanation, the log in a
 * monospace panel, and a row of two equal-width buttons. The composable only draws and forwards
 * clicks; the onCopy and onRestart callbacks from the caller do the copying and restarting.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shown instead of the player after a crash: the stored stack trace plus copy and restart. */
@Composable
fun CrashScreen(log: String, onCopy: () -> Unit, onRestart: () -> Unit) {
    // The background-coloured surface makes the whole screen opaque, whatever was drawn before.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The activity draws edge to edge, so the content keeps clear of the system bars itself.
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
            Text(
                "应用发生崩溃",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.error
            )
            Text(
                "上次运行时出现了错误，可复制以下日志反馈给开发者。",
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
                style = MaterialTheme.typography.bodyMedium
            )
            // weight(1f) gives the log panel only the height left over after the texts and the
            // button row. Without it, a long log would push the buttons off the screen.
            Surface(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant,
                shape = MaterialTheme.shapes.medium
            ) {
                // Stack traces are long, so only the log scrolls and the buttons stay in reach.
                Text(
                    log,
                    modifier = Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the 12dp
                // gap.
                OutlinedButton(onClick = onCopy, modifier = Modifier.weight(1f)) { Text("复制日志") }
                Button(onClick = onRestart, modifier = Modifier.weight(1f)) { Text("重启应用") }
            }
        }
    }
}
