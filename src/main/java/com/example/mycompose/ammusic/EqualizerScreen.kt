/*
 * Shows and edits the stored equalizer settings. EqualizerScreen reads them from DataManager once
 * into composition state. Each control builds a copy with one field changed and passes it to one
 * update path, which redraws, saves and applies it. The five band columns come from bandLabels,
 * and each one drives an ElegantVerticalSlider. That slider turns its value into a 0..1 fraction
 * for drawing and hands gestures to a drag handler and a tap handler. Both handlers get the range,
 * its size and a callback that always reaches the newest onValueChange.
 */
package com.example.mycompose.ammusic

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt

// Centre frequencies shown for the five UI bands; AudioEffectManager spreads the hardware bands
// over these five slots.
private val bandLabels = listOf("60Hz", "230Hz", "910Hz", "3.6kHz", "14kHz")

/**
 * Equalizer page: five bands of plus or minus 15 dB, bass boost and surround (0..100, which
 * AudioEffectManager scales by 10 to the effects' 0..1000 strength) and an on/off switch.
 * Every change is saved and applied at once.
 */
@Composable
fun EqualizerScreen(onClose: () -> Unit) {
    // The context is needed to load and save the settings through DataManager.
    val context = LocalContext.current
    // Storage is read only on the first composition; after that the state is what every control
    // reads. If the screen is recreated, it reads storage again, which by then holds the last
    // change, because update saves each one.
    var settings by remember { mutableStateOf(DataManager.getEqSettings(context)) }
    // Order matters: state first so the page redraws, then saving, then the live effects. Sliders
    // call this on every value change, so a drag saves and applies many times, not once at the
    // end.
    val update: (EqSettings) -> Unit = { newSettings ->
        settings = newSettings
        DataManager.saveEqSettings(context, newSettings)
        AudioEffectManager.applySettings(newSettings)
    }
    // System back leaves through the same onClose as the arrow button.
    BackHandler(onBack = onClose)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Scrolling keeps the band sliders and effect sliders reachable on short or landscape
        // screens. statusBarsPadding keeps the title row clear of the status bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
                }
                // Weight 1f on the title pushes the reset button to the right edge.
                Text("均衡器", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Reset sets the five bands and both effects to zero and sets the preset name. It
                // leaves enabled as it is, so resetting does not switch the equalizer off.
                TextButton(onClick = {
                    update(settings.copy(preset = "正常", bandLevels = List(5) { 0f }, bassBoost = 0f, virtualizer = 0f))
                }) { Text("重置") }
            }

            // The whole row toggles, so the label is a touch target too.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = settings.enabled,
                        role = Role.Switch,
                        onValueChange = { update(settings.copy(enabled = it)) }
                    )
                    .padding(horizontal = 24.dp, vertical = 8.dp)
            ) {
                Text("启用均衡器", fontSize = 16.sp, modifier = Modifier.weight(1f))
                // onCheckedChange is null, so the Switch only shows the state; the row's
                // toggleable handles the tap, and one tap never fires two handlers.
                Switch(checked = settings.enabled, onCheckedChange = null)
            }

            Row(
                horizontalArrangement = Arrangement.SpaceEvenly,
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)
            ) {
                // The UI always shows five columns; a stored list with fewer levels shows the
                // missing bands as 0 dB.
                bandLabels.forEachIndexed { index, label ->
                    val level = settings.bandLevels.getOrElse(index) { 0f }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // %+d always prints a sign. For example, 3.6 rounds to +4 dB and -0.4
                        // rounds to +0 dB. Locale.US keeps the digits ASCII.
                        Text(String.format(Locale.US, "%+d dB", level.roundToInt()), fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                        // The slider gets the unrounded level, so it moves smoothly while the
                        // label above shows whole decibels.
                        ElegantVerticalSlider(
                            value = level,
                            onValueChange = { newLevel ->
                                // Stored lists may be shorter than five, so the list is rebuilt
                                // at full length.
                                val levels = List(5) { i -> if (i == index) newLevel else settings.bandLevels.getOrElse(i) { 0f } }
                                update(settings.copy(bandLevels = levels))
                            },
                            valueRange = -15f..15f,
                            modifier = Modifier.height(220.dp).width(40.dp)
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(label, fontSize = 12.sp)
                    }
                }
            }

            // Bass boost is kept as a 0..100 float and shown rounded, e.g. 42.6 shows as 43%.
            Text("低音增强 ${settings.bassBoost.roundToInt()}%", modifier = Modifier.padding(horizontal = 24.dp))
            Slider(
                value = settings.bassBoost,
                onValueChange = { update(settings.copy(bassBoost = it)) },
                valueRange = 0f..100f,
                modifier = Modifier.padding(horizontal = 24.dp)
            )
            // Surround works the same way as bass boost: the same 0..100 range, rounding and
            // single update path.
            Text("环绕音效 ${settings.virtualizer.roundToInt()}%", modifier = Modifier.padding(horizontal = 24.dp))
            Slider(
                value = settings.virtualizer,
                onValueChange = { update(settings.copy(virtualizer = it)) },
                valueRange = 0f..100f,
                modifier = Modifier.padding(horizontal = 24.dp)
            )
        }
    }
}

/**
 * A vertical slider: drag or tap anywhere on it; the top is the end of the range.
 */
@Composable
fun ElegantVerticalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier
) {
    // For example, the band range -15..15 gives a rangeSize of 30.
    val rangeSize = valueRange.endInclusive - valueRange.start
    // The gesture handlers live as long as the range; they call the newest callback through this
    // state, so a recomposition mid-drag does not restart the gesture.
    val latestOnValueChange by rememberUpdatedState(onValueChange)
    // The wrapper lambda reads latestOnValueChange each time it is called. Passing the delegated
    // value itself would capture the callback as it was when the handler was built.
    val dragHandler = remember(valueRange) {
        VerticalSliderDragHandler({ latestOnValueChange(it) }, valueRange, rangeSize)
    }
    val tapHandler = remember(valueRange) {
        VerticalSliderTapHandler({ latestOnValueChange(it) }, valueRange, rangeSize)
    }
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    val activeColor = MaterialTheme.colorScheme.primary
    // Worked example: value 6 in -15..15 gives (6 + 15) / 30 = 0.7. The zero-size check avoids
    // dividing by zero, and coerceIn keeps an out-of-range value on the track.
    val fraction = if (rangeSize == 0f) 0f else ((value - valueRange.start) / rangeSize).coerceIn(0f, 1f)

    // Drag and tap each get their own pointerInput. Their keys restart a gesture coroutine only
    // when the range or that handler object changes, and both handlers are remembered on the
    // range.
    Canvas(
        modifier = modifier
            .pointerInput(valueRange, dragHandler)
            .pointerInput(valueRange, tapHandler)
    ) {
        val x = size.width / 2
        val trackWidth = 6.dp.toPx()
        val thumbRadius = 10.dp.toPx()
        // The thumb's centre stays inside the canvas so it is never cut off at the ends.
        val top = thumbRadius
        val bottom = size.height - thumbRadius
        // Fraction 0 puts the thumb at the bottom and 1 at the top. For example, at 220dp high
        // with a 10dp radius, the track spans 10..210dp, and fraction 0.7 puts the thumb at 210 -
        // 200 × 0.7 = 70dp.
        val thumbY = bottom - (bottom - top) * fraction
        drawLine(trackColor, Offset(x, top), Offset(x, bottom), strokeWidth = trackWidth, cap = StrokeCap.Round)
        // The active colour fills from the thumb down to the bottom, so the filled part shows the
        // level.
        drawLine(activeColor, Offset(x, thumbY), Offset(x, bottom), strokeWidth = trackWidth, cap = StrokeCap.Round)
        // The thumb is drawn last so it sits on top of both lines.
        drawCircle(activeColor, radius = thumbRadius, center = Offset(x, thumbY))
    }
}
