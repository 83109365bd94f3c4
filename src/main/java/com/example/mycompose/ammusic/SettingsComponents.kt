/*
 * Shared building blocks for the settings screen: a section header, single-choice, action and
 * switch rows, a highlighted card, and the leading icon and text block those rows reuse. The plain
 * rows share the rounded card modifier. Each row puts its click, select or toggle behavior on the
 * whole Row, so the inner RadioButton and Switch receive null callbacks.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Shared shape of every settings row, so rows of all kinds line up as one set of cards.
private val SettingsRowShape = RoundedCornerShape(20.dp)

/** Rounded card background plus padding shared by the settings rows; the caller adds the click. */
@Composable
private fun Modifier.settingsRow(): Modifier = this
    .fillMaxWidth()
    .clip(SettingsRowShape)
    .background(MaterialTheme.colorScheme.surfaceContainer)

/**
 * A section title in the primary color with an 18dp icon. The 24dp top padding separates it from
 * the rows above.
 */
@Composable
fun SettingsSectionHeader(title: String, icon: ImageVector) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 24.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
    }
}

/** One option of a single-choice group; the whole row selects it, not just the radio dot. */
@Composable
fun SettingsRadioRow(title: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. settingsRow clips first, so the press ripple stays inside the
    // rounded card. The padding comes after selectable, so the padded edge is still part of the
    // tap area.
    Row(
        modifier = Modifier
            .settingsRow()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsLeadingIcon(icon)
        Spacer(Modifier.width(16.dp))
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        // onClick is null so the row's selectable handles the tap and carries the semantics.
        RadioButton(selected = selected, onClick = null)
    }
}

/**
 * A tappable row with a subtitle. The trailing icon defaults to a chevron, and the trailing text
 * appears only when it is not blank.
 */
@Composable
fun SettingsActionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    trailingText: String? = null,
    trailingIcon: ImageVector = Icons.Rounded.ChevronRight,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .settingsRow()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content object is invoked with this RowScope so it can apply weight inside the Row.
        SettingsActionRowContent(icon, title, subtitle, trailingText, trailingIcon)(this)
    }
}

/** A switch setting; tapping anywhere on the row toggles it, the switch itself only shows the state. */
@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .settingsRow()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsLeadingIcon(icon)
        Spacer(Modifier.width(16.dp))
        SettingsTextBlock(title, subtitle, Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A highlighted card for an entry that should stand out from the plain rows. */
@Composable
fun SettingsInfoHeroCard(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // Uses the same shape as the plain rows, but a primaryContainer background instead of
    // settingsRow's surfaceContainer, and larger vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(SettingsRowShape)
            .background(MaterialTheme.colorScheme.primaryContainer)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner layout comes from SettingsInfoHeroCardContent, which receives this RowScope.
        SettingsInfoHeroCardContent(icon, title, subtitle)(this)
    }
}

/**
 * A 40dp circle filled with the primary color at 12% alpha, holding a 22dp primary-tinted icon.
 * Its null contentDescription leaves it out of accessibility announcements.
 */
@Composable
fun SettingsLeadingIcon(icon: ImageVector) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(22.dp))
    }
}

/**
 * Title above an optional subtitle. Both callers in these files pass weight(1f), so the block
 * fills the row's spare width.
 */
@Composable
fun SettingsTextBlock(title: String, subtitle: String, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        // Only an empty subtitle drops the second line; a subtitle of spaces still renders. Long
        // subtitles stop at two lines with an ellipsis.
        if (subtitle.isNotEmpty()) {
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
