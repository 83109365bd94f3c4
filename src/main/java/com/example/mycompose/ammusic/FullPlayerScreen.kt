/*
 * Draws the expanded player from the state passed in and reports each tap, drag and seek back
 * through callbacks. The only state it holds itself is a seek drag in progress. FullPlayerScreen
 * resolves colours and pictures first: rememberMonetPlayerColors runs ExtractPlayerColors in a
 * keyed effect, and rememberPlayerBitmap loads the cover and background off the main thread. It
 * then lays out either one column (top bar, cover, current lyric line, controls) or two halves
 * (controls beside SharedLyricsList). Both layouts share the top bar and PlayerInfoAndControls,
 * and formatPlayerTime turns times into mm:ss labels.
 */
package com.example.mycompose.ammusic

import android.content.res.Configuration
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The expanded player. Its colours come from the cover, or from the custom background when one
 * is set; monetButtonsEnabled decides whether the main controls take those colours too or the
 * theme's. In landscape the lyrics take the place of the cover.
 */
@Composable
fun FullPlayerScreen(
    song: SongItem?,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    repeatMode: Int,
    isFavorite: Boolean,
    isDownloaded: Boolean,
    lyrics: List<LyricLine>,
    lyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    customBackgroundEnabled: Boolean,
    monetButtonsEnabled: Boolean,
    customBackgroundUri: String?,
    customBackgroundBlurEnabled: Boolean,
    onCollapse: () -> Unit,
    onOpenLyrics: () -> Unit,
    onOpenEqualizer: () -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleRepeat: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onFavoriteClick: () -> Unit,
    onDownloadClick: () -> Unit
) {
    // The theme colours give both the fallback for extraction and the controls' colours when monet
    // buttons are off.
    val scheme = MaterialTheme.colorScheme
    val fallbackColors = PlayerMonetColors.fromScheme(scheme)
    // A custom background counts only when it is switched on and its URI is not blank. For
    // example, switched on with an empty URI acts as if it were off, and the cover is used
    // instead.
    val customBackground = if (customBackgroundEnabled && !customBackgroundUri.isNullOrBlank()) customBackgroundUri else null
    // The colour source is the custom background when one counts, otherwise the song's cover.
    val monetColors = rememberMonetPlayerColors(customBackgroundEnabled, customBackground ?: song?.cover, fallbackColors)
    // The two loads are independent: the cover feeds the artwork square, the custom background the
    // full-screen picture. Each stays null while loading or when there is no source.
    val coverBitmap = rememberPlayerBitmap(song?.cover)
    val backgroundBitmap = rememberPlayerBitmap(customBackground)
    // A picture behind the content is darkened by a veil, so the text is light whatever colours
    // the picture gave (or if they could not be read).
    val colors = if (backgroundBitmap != null) {
        // Only the two text colours are replaced; background, accent and button colours stay as
        // extracted.
        monetColors.copy(onBackground = Color.White, secondaryText = Color.White.copy(alpha = 0.7f))
    } else {
        monetColors
    }
    // The fill animates between songs instead of jumping, and it shows only where no picture is
    // drawn over it.
    val background by animateColorAsState(colors.background, label = "playerBackground")

    // Main control colours: artwork colours when asked for, otherwise the theme's.
    val buttonContainer = if (monetButtonsEnabled) colors.buttonContainer else scheme.primary
    val onButton = if (monetButtonsEnabled) colors.onButton else scheme.onPrimary

    // This is read from the configuration, so rotating the device recomposes into the other
    // layout.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Drawing order inside the Box: colour fill, optional picture, veil, then content.
    Box(modifier = Modifier.fillMaxSize().background(background)) {
        if (backgroundBitmap != null) {
            // Crop fills the screen whatever the picture's aspect ratio. The blur applies only to
            // the picture, not to the veil or the content.
            Image(
                bitmap = backgroundBitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (customBackgroundBlurEnabled) Modifier.blur(24.dp) else Modifier)
            )
            // A dark veil keeps text readable on any picture.
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
        }

        // Icons and text with no explicit colour take onBackground, which is white over a picture.
        CompositionLocalProvider(LocalContentColor provides colors.onBackground) {
            // Both parts are built as lambdas so the two layouts share the same top bar and
            // controls.
            val topBar: @Composable () -> Unit = {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    IconButton(onClick = onCollapse) {
                        Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "收起")
                    }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onOpenLyrics) {
                        Icon(Icons.Rounded.Lyrics, contentDescription = "歌词")
                    }
                    IconButton(onClick = onOpenEqualizer) {
                        Icon(Icons.Rounded.Equalizer, contentDescription = "均衡器")
                    }
                }
            }
            val infoAndControls: @Composable () -> Unit = {
                PlayerInfoAndControls(
                    song, isPlaying, position, duration, repeatMode, isFavorite, isDownloaded,
                    colors, buttonContainer, onButton,
                    onPlayPause, onSeek, onToggleRepeat, onPrev, onNext, onFavoriteClick, onDownloadClick
                )
            }

            // Landscape puts the controls on the left half and the lyrics on the right half, each
            // with weight 1f. The cover and the one-line lyric preview are not shown there.
            if (isLandscape) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp)
                ) {
                    Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        topBar()
                        Spacer(Modifier.weight(1f))
                        infoAndControls()
                    }
                    // The lyrics list gets the same position and onSeek as the seek bar, so a seek
                    // started from the lyrics goes through the same callback.
                    SharedLyricsList(
                        lyrics = lyrics,
                        currentPos = position,
                        lyricAlign = lyricAlign,
                        lyricsBlurEnabled = lyricsBlurEnabled,
                        onSeek = onSeek,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                }
            } else {
                // Portrait order from top to bottom: top bar, cover, current lyric line, controls.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp)
                ) {
                    topBar()
                    // This spacer and the one below the cover share the leftover height equally,
                    // which centres the cover between the top bar and the lyric line.
                    Spacer(Modifier.weight(1f))
                    // The square is sized by the width. The accent colour at 30% shows behind the
                    // placeholder while the cover is missing or loading.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(20.dp))
                            .background(colors.accent.copy(alpha = 0.3f))
                    ) {
                        if (coverBitmap != null) {
                            Image(
                                bitmap = coverBitmap,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            Icon(Icons.Rounded.MusicNote, contentDescription = null, modifier = Modifier.size(96.dp))
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // The line being sung, as a preview; tapping it opens the full lyrics.
                    val currentLine = lyrics.lastOrNull { it.startTime <= position }?.text.orEmpty()
                    // This shows the last line that has already started, assuming lines are in
                    // ascending start order. For example, with lines at 0, 12000 and 25000 ms and
                    // position 15000, it shows the 12000 line; a position before the first line
                    // gives an empty text.
                    Text(
                        text = currentLine,
                        color = colors.secondaryText,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenLyrics)
                            .padding(vertical = 8.dp)
                    )
                    infoAndControls()
                }
            }
        }
    }
}

/**
 * Title row, seek bar and playback buttons, shared by both orientations.
 */
@Composable
private fun PlayerInfoAndControls(
    song: SongItem?,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    repeatMode: Int,
    isFavorite: Boolean,
    isDownloaded: Boolean,
    colors: PlayerMonetColors,
    buttonContainer: Color,
    onButton: Color,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleRepeat: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onFavoriteClick: () -> Unit,
    onDownloadClick: () -> Unit
) {
    // The bottom padding keeps the buttons off the navigation bar edge in both layouts.
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Weight 1f gives the title column whatever room the two icon buttons leave, so long
            // names are cut with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                // With no song, the title shows a placeholder and the singer line is empty.
                Text(
                    text = song?.song ?: "未在播放",
                    color = colors.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = song?.singer.orEmpty(),
                    color = colors.secondaryText,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // A favourite shows a filled heart in the accent colour; the description names what a
            // tap will do.
            IconButton(onClick = onFavoriteClick) {
                if (isFavorite) {
                    Icon(Icons.Rounded.Favorite, contentDescription = "取消收藏", tint = colors.accent)
                } else {
                    Icon(Icons.Rounded.FavoriteBorder, contentDescription = "收藏")
                }
            }
            // The icon only shows the state; a tap calls onDownloadClick in both states, and the
            // caller decides what happens.
            IconButton(onClick = onDownloadClick) {
                if (isDownloaded) {
                    Icon(Icons.Rounded.DownloadDone, contentDescription = "已下载", tint = colors.accent)
                } else {
                    Icon(Icons.Rounded.Download, contentDescription = "下载")
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // While the thumb is dragged the slider shows the drag, and only the release seeks, so
        // the player is not asked to seek on every move.
        var dragPosition by remember { mutableStateOf<Float?>(null) }
        // An unknown duration (negative) counts as zero.
        val safeDuration = duration.coerceAtLeast(0L)
        // While dragging, the drag value wins; otherwise the position is clamped into 0..duration.
        // For example, position 5000 with an unknown duration of -1 shows 0.
        val sliderValue = dragPosition ?: position.coerceIn(0L, safeDuration).toFloat()
        // The range end is at least 1, so the slider range is never empty; a 0 or unknown duration
        // gives 0..1.
        Slider(
            value = sliderValue,
            onValueChange = { dragPosition = it },
            onValueChangeFinished = {
                dragPosition?.let { onSeek(it.toLong()) }
                dragPosition = null
            },
            valueRange = 0f..safeDuration.coerceAtLeast(1L).toFloat(),
            colors = SliderDefaults.colors(
                thumbColor = buttonContainer,
                activeTrackColor = buttonContainer,
                inactiveTrackColor = colors.onBackground.copy(alpha = 0.25f)
            )
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The left label uses sliderValue, so it follows the thumb during a drag before any
            // seek happens.
            Text(formatPlayerTime(sliderValue.toLong()), color = colors.secondaryText, fontSize = 12.sp)
            Text(formatPlayerTime(safeDuration), color = colors.secondaryText, fontSize = 12.sp)
        }

        Spacer(Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Repeat one repeats the song, repeat all the list, off stops when the song ends
            // (see the player listener in MainApp).
            IconButton(onClick = onToggleRepeat) {
                // Any mode other than one or all shows the repeat icon dimmed to 40% of the text
                // colour.
                when (repeatMode) {
                    Player.REPEAT_MODE_ONE -> Icon(Icons.Rounded.RepeatOne, contentDescription = "单曲循环", tint = colors.accent)
                    Player.REPEAT_MODE_ALL -> Icon(Icons.Rounded.Repeat, contentDescription = "列表循环", tint = colors.accent)
                    else -> Icon(
                        Icons.Rounded.Repeat,
                        contentDescription = "关闭循环",
                        tint = colors.onBackground.copy(alpha = 0.4f)
                    )
                }
            }
            // The skip buttons are 56dp with 40dp icons, larger than the standard icon buttons
            // beside them.
            IconButton(onClick = onPrev, modifier = Modifier.size(56.dp)) {
                Icon(Icons.Rounded.SkipPrevious, contentDescription = "上一首", modifier = Modifier.size(40.dp))
            }
            // Play/pause uses the chosen button colours, and both its icon and its description
            // follow isPlaying.
            FilledIconButton(
                onClick = onPlayPause,
                modifier = Modifier.size(72.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = buttonContainer,
                    contentColor = onButton
                )
            ) {
                Icon(
                    if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放",
                    modifier = Modifier.size(40.dp)
                )
            }
            IconButton(onClick = onNext, modifier = Modifier.size(56.dp)) {
                Icon(Icons.Rounded.SkipNext, contentDescription = "下一首", modifier = Modifier.size(40.dp))
            }
            // Keeps the row symmetric around the play button.
            Spacer(Modifier.size(48.dp))
        }
    }
}

/**
 * Player colours from an image, recomputed off the main thread when the source changes; the
 * fallback shows while loading, when disabled, or when the image cannot be read.
 */
@Composable
fun rememberMonetPlayerColors(
    enabled: Boolean,
    imageSource: String?,
    fallbackColors: PlayerMonetColors
): PlayerMonetColors {
    val context = LocalContext.current
    // The state starts at the fallback on first composition. Because it has no key, after a source
    // change the previous colours stay until the new extraction writes.
    val colors = remember { mutableStateOf(fallbackColors) }
    // Changing any key cancels an extraction still running for the old image, so a slow old result
    // cannot overwrite the new one.
    LaunchedEffect(
        enabled,
        imageSource,
        fallbackColors,
        block = ExtractPlayerColors(enabled, imageSource, colors, fallbackColors, context)
    )
    // Reading value here subscribes the caller, so the screen recomposes when the effect writes
    // new colours.
    return colors.value
}

/**
 * Loads an image (URL, content/file URI or file path) off the main thread; null while loading,
 * without a source, or when it cannot be read.
 */
@Composable
private fun rememberPlayerBitmap(source: String?): ImageBitmap? {
    val context = LocalContext.current
    // A new source restarts the producer, but value keeps the previous bitmap until the new load
    // sets it.
    val bitmap by produceState<ImageBitmap?>(null, source) {
        value = if (source.isNullOrBlank()) {
            null
        } else {
            // The source is trimmed before loading. Any exception from loading becomes null, so a
            // bad image shows the placeholder instead of crashing.
            withContext(Dispatchers.IO) { runCatching { loadMonetBitmap(source.trim(), context) }.getOrNull()?.asImageBitmap() }
        }
    }
    return bitmap
}

/** Milliseconds as mm:ss, e.g. 83000 gives 01:23. */
private fun formatPlayerTime(ms: Long): String {
    // Negative input shows 00:00, and integer division drops the milliseconds; for example, 83999
    // gives 83 seconds.
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    // Minutes are not capped at 59, so 3725000 ms gives 62:05.
    return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60)
}
