/*
 * Fills a caller's Row with a leading icon, a 16 dp gap, a title and subtitle block, and a
 * trailing chevron that has no content description.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class SettingsInfoHeroCardContent(
    private val icon: ImageVector,
    private val title: String,
    private val subtitle: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        //  图标
        SettingsLeadingIcon(icon)
        //  间距
        Spacer(Modifier.width(16.dp))
        //  文本内容
        SettingsTextBlock(title, subtitle, scope.run {
            // weight is only reachable through RowScope, so the passed scope supplies it. The text
            // takes all the width the icon, gap and chevron leave, which pushes the chevron to the
            // end.
            Modifier.weight(1f)
        })
        //  箭头
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
