package com.example.mycompose.ammusic

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Dismiss button of the update dialog. A forced update offers no way out, so the button is left
 * out entirely.
 */
internal class UpdateDismissButton(
    private val updateInfo: MutableState<UpdateInfo?>,
    private val showUpdateDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // A null info counts as not forced, so the button still shows without update data.
        if (updateInfo.value?.force == true) return
        TextButton(onClick = { showUpdateDialog.value = false }) {
            Text("稍后再说")
        }
    }
}
