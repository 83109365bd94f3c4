/*
 * Launches the runtime request for posting notifications only on API 33 or higher; on older
 * versions the coroutine returns without doing anything, and the result arrives through the
 * launcher's callback.
 */
package com.example.mycompose.ammusic

import androidx.activity.compose.ManagedActivityResultLauncher

import kotlinx.coroutines.CoroutineScope

/**
 * 请求通知权限（Android 13+）
 */
internal class RequestNotificationPermission(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要运行时请求通知权限
            permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
