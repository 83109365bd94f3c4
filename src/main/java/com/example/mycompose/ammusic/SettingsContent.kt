/*
 * Builds the scrolling settings screen from the values and callbacks it is given, and shows an
 * update dialog over it when requested. Most rows just forward taps or switch changes to the
 * caller's callbacks. The rows that act here directly open the image picker, clear the custom
 * background, save the auto-update flag, or open external links. Four MutableState parameters are
 * shared with the caller and read on each recomposition: checking, auto-update, dialog visibility
 * and update info. The screen writes to some of them.
 */
package com.example.mycompose.ammusic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoDelete
import androidx.compose.material.icons.outlined.BlurOn as OutlinedBlurOn
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Download as OutlinedDownload
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material.icons.rounded.AddLink
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContactSupport
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FolderCopy
import androidx.compose.material.icons.rounded.FormatAlignLeft
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.SettingsSuggest
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

/**
 * Plain parameters are captured when the instance is built, so a changed setting is only shown by
 * a new instance. Only the four MutableState parameters are observed as they change.
 */
internal class SettingsContent(
    private val colorScheme: ColorScheme,
    private val currentThemeMode: Int,
    private val onThemeChanged: (Int) -> Unit,
    private val alignOptions: List<String>,
    private val currentLyricAlign: Int,
    private val onLyricAlignChanged: (Int) -> Unit,
    private val currentDynamicColor: Boolean,
    private val onDynamicColorChanged: (Boolean) -> Unit,
    private val playerMonetButtonsEnabled: Boolean,
    private val onPlayerMonetButtonsChanged: (Boolean) -> Unit,
    private val hapticEnabled: Boolean,
    private val onHapticChanged: (Boolean) -> Unit,
    private val playerCustomBackgroundUri: String?,
    private val playerCustomBackgroundEnabled: Boolean,
    private val onPlayerCustomBackgroundChanged: (Boolean) -> Unit,
    private val backgroundPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val playerCustomBackgroundBlurEnabled: Boolean,
    private val onPlayerCustomBackgroundBlurChanged: (Boolean) -> Unit,
    private val onPlayerCustomBackgroundUriChanged: (String?) -> Unit,
    private val context: Context,
    private val onBackupData: () -> Unit,
    private val onRestoreData: () -> Unit,
    private val onImportPlaylist: () -> Unit,
    private val autoClearHistoryEnabled: Boolean,
    private val onAutoClearHistoryChanged: (Boolean) -> Unit,
    private val onClearHistory: () -> Unit,
    private val onShowNotice: () -> Unit,
    private val appVersion: String,
    private val checkForUpdate: () -> Job,
    private val onManageDownloads: () -> Unit,
    private val lyricsBlurEnabled: Boolean,
    private val onLyricsBlurChanged: (Boolean) -> Unit,
    private val isCheckingUpdateState: MutableState<Boolean>,
    private val autoUpdateState: MutableState<Boolean>,
    private val showUpdateDialogState: MutableState<Boolean>,
    private val updateInfoState: MutableState<UpdateInfo?>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied outside the background and the scroll, so the insets
        // never scroll. The 18dp horizontal padding comes after verticalScroll, so it pads the
        // content inside the scroll area.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
        ) {
            Spacer(Modifier.height(10.dp))
            SettingsSectionHeader("夜间模式", Icons.Rounded.LightMode)
            // Theme codes: 2 is dark, 1 is light and 0 follows the system. A row shows as selected
            // when currentThemeMode equals its code, so an unknown code selects none.
            SettingsRadioRow("深色", Icons.Rounded.DarkMode, currentThemeMode == 2, { onThemeChanged(2) })
            Spacer(Modifier.height(12.dp))
            SettingsRadioRow("浅色", Icons.Rounded.LightMode, currentThemeMode == 1, { onThemeChanged(1) })
            Spacer(Modifier.height(12.dp))
            SettingsRadioRow("跟随系统", Icons.Rounded.SettingsSuggest, currentThemeMode == 0, { onThemeChanged(0) })

            SettingsSectionHeader("布局与外观", Icons.Rounded.Tune)
            // currentLyricAlign is used as an index into alignOptions. An index outside the list
            // falls back to a fixed left-align label instead of throwing.
            val lyricAlignLabel = alignOptions.getOrNull(currentLyricAlign) ?: "左对齐"
            // Toggles between the first two alignment options
            SettingsActionRow("歌词对齐", lyricAlignLabel, Icons.Rounded.FormatAlignLeft, null, Icons.Rounded.Edit, {
                // Any value other than 0 maps to 0. For example, 2 becomes 0, not 3, so options
                // beyond index 1 are never reached from here.
                onLyricAlignChanged(if (currentLyricAlign == 0) 1 else 0)
            })
            Spacer(Modifier.height(12.dp))
            // Dynamic color needs Android 12 (API 31) or newer, so the row and its spacer are
            // hidden on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SettingsSwitchRow("动态颜色", "如果启用，则应用颜色将更改为壁纸颜色", Icons.Outlined.Palette, currentDynamicColor, onDynamicColorChanged)
                Spacer(Modifier.height(12.dp))
            }
            SettingsSwitchRow("Amoled 模式", "播放器按钮和氛围色将偏深，更适合夜间观感", Icons.Rounded.DarkMode, playerMonetButtonsEnabled, onPlayerMonetButtonsChanged)
            Spacer(Modifier.height(12.dp))
            SettingsSwitchRow("操作震动", "点击按钮时触发清脆的触感反馈", Icons.Outlined.Vibration, hapticEnabled, onHapticChanged)
            Spacer(Modifier.height(12.dp))
            // A null, empty or blank URI counts as no image. This flag chooses both subtitles and
            // whether the blur and clear rows appear at all.
            val hasCustomBackgroundImage = !playerCustomBackgroundUri.isNullOrBlank()
            SettingsSwitchRow("播放器自定义背景", if (!hasCustomBackgroundImage) "启用后可使用封面氛围或本地图片作为背景" else "已选择本地背景图片", Icons.Outlined.Wallpaper, playerCustomBackgroundEnabled, onPlayerCustomBackgroundChanged)
            Spacer(Modifier.height(12.dp))
            SettingsActionRow("选择背景图片", if (!hasCustomBackgroundImage) "从存储空间选择一张图片作为播放背景" else "当前已选择自定义图片，点击可重新选择", Icons.Outlined.Image, trailingIcon = Icons.Rounded.Edit) {
                // Opens the system content picker filtered to any image type. The picked Uri goes
                // to whatever callback the launcher was registered with.
                backgroundPickerLauncher.launch("image/*")
            }
            if (hasCustomBackgroundImage) {
                Spacer(Modifier.height(12.dp))
                SettingsSwitchRow("背景图模糊", "开启后，自定义背景图将应用模糊效果", Icons.Outlined.OutlinedBlurOn, playerCustomBackgroundBlurEnabled, onPlayerCustomBackgroundBlurChanged)
                Spacer(Modifier.height(12.dp))
                SettingsActionRow("清除背景图片", "恢复使用歌曲封面生成的背景", Icons.Outlined.DeleteOutline, trailingIcon = Icons.Rounded.Delete) {
                    // null removes the image. The blur and clear rows disappear once the caller
                    // supplies the new null URI, because hasCustomBackgroundImage is derived from
                    // it.
                    onPlayerCustomBackgroundUriChanged(null)
                    HapticHelper.playClick(context, hapticEnabled)
                    Toast.makeText(context, "已清除自定义背景", Toast.LENGTH_SHORT).show()
                }
            }

            SettingsSectionHeader("数据与歌单", Icons.Rounded.FolderCopy)
            SettingsActionRow("备份数据", "导出收藏、历史记录和导入的歌单", Icons.Rounded.Upload, trailingIcon = Icons.Rounded.ChevronRight) {
                onBackupData()
            }
            Spacer(Modifier.height(12.dp))
            SettingsActionRow("恢复备份", "从本地备份文件恢复收藏和歌单数据", Icons.Rounded.Download, trailingIcon = Icons.Rounded.ChevronRight) {
                onRestoreData()
            }
            Spacer(Modifier.height(12.dp))
            SettingsActionRow("导入歌单", "通过 QQ 音乐分享链接或歌单 ID 导入", Icons.Rounded.AddLink, trailingIcon = Icons.Rounded.ChevronRight) {
                onImportPlaylist()
            }
            Spacer(Modifier.height(12.dp))

            SettingsSectionHeader("历史记录", Icons.Outlined.AutoDelete)
            SettingsSwitchRow("自动清除", "自动清理30天前的播放记录", Icons.Outlined.AutoDelete, autoClearHistoryEnabled, onAutoClearHistoryChanged)
            Spacer(Modifier.height(12.dp))
            SettingsActionRow("清空历史", "一键删除所有播放记录", Icons.Outlined.DeleteSweep, trailingIcon = Icons.Rounded.Delete) {
                onClearHistory()
            }

            SettingsSectionHeader("联系与功能", Icons.Rounded.ContactSupport)
            SettingsInfoHeroCard("系统公告", "查看最新的开发者公告和通知", Icons.Rounded.NotificationsActive, onShowNotice)
            // Both the subtitle and the icon follow isCheckingUpdateState, so they switch to a
            // waiting state while a check runs.
            val updateSubtitle = if (isCheckingUpdateState.value) "正在检查更新..." else "当前版本 $appVersion"
            val updateIcon = if (isCheckingUpdateState.value) Icons.Rounded.HourglassTop else Icons.Outlined.CloudDownload
            SettingsActionRow("检查更新", updateSubtitle, updateIcon, trailingIcon = Icons.Rounded.ChevronRight) {
                // Taps are ignored while the checking flag is set. The Job that checkForUpdate
                // returns is not kept.
                if (!isCheckingUpdateState.value) {
                    checkForUpdate()
                }
            }
            Spacer(Modifier.height(12.dp))
            SettingsSwitchRow("自动检查更新", "启动应用时在后台自动检测新版本", Icons.Outlined.Update, autoUpdateState.value, { enabled ->
                autoUpdateState.value = enabled
                DataManager.setAutoUpdateEnabled(context, enabled)
            })
            Spacer(Modifier.height(12.dp))
            SettingsActionRow("下载管理", "管理已下载的离线歌曲", Icons.Outlined.OutlinedDownload, trailingIcon = Icons.Rounded.ChevronRight) {
                onManageDownloads()
            }
            Spacer(Modifier.height(12.dp))
            SettingsSwitchRow("歌词模糊效果", "开启后，歌词界面非当前播放的歌词将显示模糊效果", Icons.Rounded.BlurOn, lyricsBlurEnabled, onLyricsBlurChanged)
            Spacer(Modifier.height(12.dp))
            SettingsActionRow("加入官方QQ群", "与其他听友交流反馈", Icons.Outlined.Group, trailingIcon = Icons.Rounded.ChevronRight) {
                HapticHelper.playClick(context, hapticEnabled)
                // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
                // startActivity throws when no app can handle the view intent, and the toast
                // reports that instead of letting it crash.
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://group.example/q/invite")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Toast.makeText(context, "无法打开QQ", Toast.LENGTH_SHORT).show()
                }
            }
            Spacer(Modifier.height(12.dp))
            SettingsActionRow("加入官方频道", "获取最新资讯 (Telegram)", Icons.Outlined.Send, trailingIcon = Icons.Rounded.ChevronRight) {
                HapticHelper.playClick(context, hapticEnabled)
                try {
                    // Same launch pattern as the row above, with its own failure toast.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/news")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Toast.makeText(context, "无法打开浏览器", Toast.LENGTH_SHORT).show()
                }
            }
            Spacer(Modifier.height(28.dp))
            // Centered footer with the app icon, name and version, padded away from the last row.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Rounded.MusicNote, null, modifier = Modifier.size(46.dp), tint = colorScheme.primary)
                Spacer(Modifier.height(14.dp))
                Text("艾莫音乐", color = colorScheme.onSurface, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
                Text("Version $appVersion", color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Text("Designed by Example Team", color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                Text("© 2024 All rights reserved.", color = colorScheme.onSurfaceVariant.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
            }
        }
        // The dialog appears only when the flag is set and update info exists. The non-null check
        // lets the callbacks below read the info with !!.
        if (showUpdateDialogState.value && updateInfoState.value != null) {
            AlertDialog(
                onDismissRequest = {
                    // Forced updates cannot be dismissed
                    if (!updateInfoState.value!!.force) {
                        // A non-forced update closes on a back press or an outside tap by clearing
                        // the flag. A forced one stays open.
                        showUpdateDialogState.value = false
                    }
                },
                confirmButton = { UpdateConfirmButton(context, showUpdateDialogState, updateInfoState)() },
                dismissButton = { UpdateDismissButton(updateInfoState, showUpdateDialogState)() },
                icon = { Icon(Icons.Outlined.CloudDownload, contentDescription = null) },
                title = { Text("发现新版本") },
                text = { UpdateDialogText(updateInfoState)() }
            )
        }
    }
}
