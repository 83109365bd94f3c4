/*
 * Fills a settings action row in this order: leading icon, title and subtitle, optional trailing
 * text, then a trailing icon. It is invoked with the row's RowScope so the text block can take the
 * spare width and push the trailing items to the end.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SettingsActionRowContent(
    private val icon: ImageVector,
    private val title: String,
    private val subtitle: String,
    private val trailingText: String?,
    private val trailingIcon: ImageVector
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        //  图标
        SettingsLeadingIcon(icon)
        //  间距
        Spacer(Modifier.width(16.dp))
        //  文本内容
        SettingsTextBlock(title, subtitle, scope.run {
            // weight is an extension on RowScope, so it is reached through scope.run.
            Modifier.weight(1f)
        })
        //  自定义尾部文本
        if (!trailingText.isNullOrBlank()) {
            Text(
                text = trailingText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(end = 8.dp)
            )
        }
        //  尾部图标
        Icon(
            imageVector = trailingIcon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
