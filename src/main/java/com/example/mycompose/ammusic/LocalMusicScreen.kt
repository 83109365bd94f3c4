/*
 * Keeps the permission, scan progress and song list as remembered local state, and picks a view
 * from them in order: permission prompt, spinner, empty notice, then the list. A grant from the
 * launcher flips hasPermission, which restarts the scan effect. Granting from the button therefore
 * leads straight into a scan.
 */
package com.example.mycompose.ammusic

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.MusicOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * The Local tab: asks for the audio read permission, scans the device's music once it is granted,
 * and lists the songs. A tap hands the whole scanned list and the index to onPlay, so playback
 * continues through the local songs.
 */
@Composable
fun LocalMusicScreen(currentSongId: Long?, isPlaying: Boolean, onPlay: (Int, List<SongItem>) -> Unit) {
    val context = LocalContext.current
    // Android 13 split storage access by media type; older versions only know the storage permission.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    // Seeded from the current grant, so a permission that is already granted skips the prompt and
    // the scan starts at once.
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
    // Set to true before the scan begins, so the spinner branch wins over the empty notice while
    // songs is still empty.
    var isScanning by remember { mutableStateOf(false) }
    // Remembered here, so the list lasts only while this composable stays in composition. A new
    // composition scans again.
    var songs by remember { mutableStateOf<List<SongItem>>(emptyList()) }

    // The result callback only records the answer. The scan is started by the LaunchedEffect keyed
    // on hasPermission.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
    }

    // Ask once when the tab opens; after a refusal the button below asks again.
    LaunchedEffect(Unit) {
        // The Unit key runs this on first composition only, never on recomposition.
        if (!hasPermission) permissionLauncher.launch(permission)
    }

    // scanDevice switches to the IO dispatcher itself, so the query never runs on the main thread.
    LaunchedEffect(hasPermission) {
        // The effect also runs when the key becomes false after a refusal. This guard stops a scan
        // from starting in that case.
        if (hasPermission) {
            isScanning = true
            songs = LocalMusicManager.scanDevice(context)
            isScanning = false
        }
    }

    when {
        // The branches are checked in order, so the permission prompt hides both the spinner and
        // the list.
        !hasPermission -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Alpha 0.2 fades the icon into a background hint.
                Icon(Icons.Rounded.FolderOff, contentDescription = null, modifier = Modifier.size(64.dp).alpha(0.2f))
                Spacer(Modifier.height(16.dp))
                Text("需要读取音频权限才能扫描本地音乐", color = Color.Gray)
                Spacer(Modifier.height(16.dp))
                // A manual retry after a refusal. A grant here sets hasPermission and starts the
                // scan.
                Button(onClick = { permissionLauncher.launch(permission) }) {
                    Text("授予权限")
                }
            }
        }
        isScanning -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Reached only after a finished scan that found nothing.
        songs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Rounded.MusicOff, contentDescription = null, modifier = Modifier.size(64.dp).alpha(0.2f))
                Spacer(Modifier.height(16.dp))
                Text("未找到本地音乐", color = Color.Gray)
            }
        }
        else -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 200.dp)) {
            // Rows are keyed by song id, so their state follows each song when the list is
            // replaced. A duplicate id in songs would make LazyColumn throw.
            itemsIndexed(songs, key = { _, song -> song.id }) { index, song ->
                val isCurrent = song.id == currentSongId
                // The whole row is the tap target. It passes its index within songs together with
                // the full list; for example, tapping the third row calls onPlay(2, songs).
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPlay(index, songs) }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The playing mark needs both conditions. A paused current song is still
                    // highlighted, but without the mark.
                    SongRowText(song, isCurrent, showPlaying = isCurrent && isPlaying)
                }
            }
        }
    }
}

/**
 * The text part of a plain song row: a playing mark when showPlaying, then the title (in the
 * primary colour when isCurrent) over the singer.
 */
@Composable
internal fun RowScope.SongRowText(song: SongItem, isCurrent: Boolean, showPlaying: Boolean) {
    // The icon and its gap come first in the Row, pushing the text right by 20 + 12 = 32 dp when
    // shown.
    if (showPlaying) {
        Icon(
            Icons.Rounded.GraphicEq,
            contentDescription = "正在播放",
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(12.dp))
    }
    // weight(1f) lets the text column take the remaining width, so a long title is cut with an
    // ellipsis instead of running past the edge.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            song.song,
            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The singer line uses the secondary colour whatever the value of isCurrent.
        Text(
            song.singer,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
