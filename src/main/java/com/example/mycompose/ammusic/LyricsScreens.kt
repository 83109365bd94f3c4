/*
 * Renders lyrics as a scrolling list that follows playback. FullScreenLyrics puts the list on its
 * own surface under a close button. SharedLyricsList derives the active line from the position and
 * runs four keyed effects for dragging, interaction, scroll-to-line and catch-up. Each line
 * animates its alpha, scale, shift and blur by its distance from the active line through
 * LyricLineLayer. An active line with word timings is drawn as KaraokeWord pairs, whose top copy
 * is drawn through a fill built by CenteredWordFill or StartWordFill.
 */
package com.example.mycompose.ammusic

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * The lyrics on their own page; back or the close button returns to the player.
 */
@Composable
fun FullScreenLyrics(
    lyrics: List<LyricLine>,
    currentPos: Long,
    lyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    onSeek: (Long) -> Unit,
    onClose: () -> Unit
) {
    BackHandler(onBack = onClose)
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            IconButton(onClick = onClose, modifier = Modifier.padding(8.dp)) {
                Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "关闭歌词")
            }
            // weight(1f) gives the list the height left under the button. The BoxWithConstraints
            // inside measures that height for its paddings.
            SharedLyricsList(
                lyrics = lyrics,
                currentPos = currentPos,
                lyricAlign = lyricAlign,
                lyricsBlurEnabled = lyricsBlurEnabled,
                onSeek = onSeek,
                modifier = Modifier.fillMaxWidth().weight(1f)
            )
        }
    }
}

/**
 * Scrolling lyric list: the current line follows the playback position unless the user has just
 * dragged the list, a tapped line seeks to it, and word-timed lines fill word by word.
 * Text takes LocalContentColor, so the caller decides the colour.
 */
@Composable
fun SharedLyricsList(
    lyrics: List<LyricLine>,
    currentPos: Long,
    lyricAlign: Int,
    lyricsBlurEnabled: Boolean,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read before the early return, so the empty message also uses the caller's colour, at 60%
    // alpha.
    val textColor = LocalContentColor.current
    // The list state and flags below are only remembered while there are lines, so switching to an
    // empty list and back starts them fresh.
    if (lyrics.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text("暂无歌词", color = textColor.copy(alpha = 0.6f), fontSize = 18.sp)
        }
        return
    }
    val listState = rememberLazyListState()
    val isDragged = remember { mutableStateOf(false) }
    val isUserInteracting = remember { mutableStateOf(false) }
    // The derived state and effects read this holder, so they see the newest position without
    // being recreated on every tick.
    val latestPos = rememberUpdatedState(currentPos)
    // Derived so that only a change of line, not every position tick, restarts the scroll effect.
    val activeIndex = remember(lyrics) {
        // With start times 1200, 5000 and 9000 ms, a position of 7000 gives index 1. A position of
        // 500 matches nothing, so -1 is coerced to 0 and the first line counts as active. The
        // derived state is rebuilt for each new lyrics list so it never searches an old one.
        derivedStateOf { lyrics.indexOfLast { it.startTime <= latestPos.value }.coerceAtLeast(0) }
    }

    // A running LaunchedEffect keeps the block it started with, and blocks built on later
    // recompositions are ignored until a key changes. That is why these tasks receive State
    // holders rather than plain values.
    LaunchedEffect(listState, TrackLyricsDrag(listState, isDragged))
    // Restarts, cancelling the previous run, each time the drag flag flips.
    LaunchedEffect(isDragged.value, HoldUserInteraction(isDragged, isUserInteracting))
    // Keyed on the active index, so each change of line cancels any scroll still running and
    // starts a new one.
    LaunchedEffect(activeIndex.value, ScrollToActiveLine(lyrics, listState, isUserInteracting, activeIndex))
    // Catches up with the current line once the user stops interacting, or when new lyrics arrive.
    LaunchedEffect(lyrics, isUserInteracting.value, CatchUpToActiveLine(lyrics, listState, isUserInteracting, activeIndex))

    // 0 is start, 1 is centre and any other value is end. This mapping and the TextAlign one below
    // must stay in step.
    val horizontal = when (lyricAlign) {
        0 -> Alignment.Start
        1 -> Alignment.CenterHorizontally
        else -> Alignment.End
    }
    val textAlign = when (lyricAlign) {
        0 -> TextAlign.Start
        1 -> TextAlign.Center
        else -> TextAlign.End
    }

    // The bottom padding of half the height gives the last lines room to rise above the bottom
    // edge.
    BoxWithConstraints(modifier = modifier) {
        // The scroll puts the active line at the top of the content, so the top padding places it
        // about a third of the way down the screen.
        val topPadding = maxHeight / 3
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = topPadding, bottom = maxHeight / 2)
        ) {
            // Lazy keys must be unique. Start time alone would clash for two lines with the same
            // time, so the index is prefixed, for example "3-12500".
            itemsIndexed(lyrics, key = { index, line -> "$index-${line.startTime}" }) { index, line ->
                val active = activeIndex.value
                val isActive = index == active
                val distance = abs(index - active)
                val alphaAnim = animateFloatAsState(if (isActive) 1f else 0.45f, label = "lyricAlpha")
                val scaleAnim = animateFloatAsState(if (isActive) 1.06f else 1f, label = "lyricScale")
                val translationYAnim = animateFloatAsState(
                    when {
                        isActive -> 0f
                        // translationY is in pixels: lines above the active one sit 4 px higher
                        // and lines below sit 4 px lower.
                        index < active -> -4f
                        else -> 4f
                    },
                    label = "lyricShift"
                )
                // No blur while the user browses the list, so every line can be read.
                val blurTarget = if (!lyricsBlurEnabled || isActive || isUserInteracting.value) 0.dp
                else (distance.coerceAtMost(4) * 1.5f).dp
                val blurRadiusAnim = animateDpAsState(blurTarget, label = "lyricBlur")

                // The layer comes before clickable and padding, so the whole padded row fades,
                // scales and blurs together. The tap handler is built from onSeek and this line.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer(
                            LyricLineLayer(
                                lyricAlign, alphaAnim, scaleAnim, translationYAnim, blurRadiusAnim
                            )
                        )
                        .clickable(onClick = SeekToLine(onSeek, line))
                        .padding(horizontal = 24.dp, vertical = 10.dp),
                    horizontalAlignment = horizontal
                ) {
                    val words = line.words
                    // Only the active line is split into words. Every other line, and an active
                    // line without word timings, is drawn as one Text.
                    if (isActive && !words.isNullOrEmpty()) {
                        // Reading the position here makes only the active item recompose on each
                        // position update, so its fill follows playback.
                        val pos = latestPos.value
                        // Only alignment 1 centres the word row; every other value packs the words
                        // from the start.
                        val arrangement = if (lyricAlign == 1) Arrangement.Center else Arrangement.Start
                        FlowRow(horizontalArrangement = arrangement) {
                            words.forEach { word ->
                                val isPastWord = pos >= word.startTime + word.duration
                                val fill = if (lyricAlign == 1) {
                                    CenteredWordFill(isPastWord, pos, word)
                                } else {
                                    StartWordFill(isPastWord, pos, word)
                                }
                                // The fill modifier goes to the top copy of the word, over the
                                // dimmed copy beneath.
                                KaraokeWord(word, textColor, Modifier.drawWithContent(fill))
                            }
                        }
                    } else {
                        Text(
                            text = line.text,
                            color = textColor,
                            fontSize = 22.sp,
                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
                            textAlign = textAlign
                        )
                    }
                    val translation = line.translation
                    // The translation is shown under every line, active or not. Null or blank
                    // translations add nothing.
                    if (!translation.isNullOrBlank()) {
                        Text(
                            text = translation,
                            color = textColor.copy(alpha = 0.7f),
                            fontSize = 15.sp,
                            textAlign = textAlign,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * One word drawn twice: dimmed underneath, and the sung part on top, clipped by fill.
 */
@Composable
private fun KaraokeWord(word: LyricWord, color: Color, fill: Modifier) {
    // Both Texts share size and weight and are stacked in one Box, so their glyphs line up
    // exactly.
    Box {
        Text(word.text, color = color.copy(alpha = 0.35f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(word.text, color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = fill)
    }
}
