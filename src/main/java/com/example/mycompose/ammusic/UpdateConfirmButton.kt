package com.example.mycompose.ammusic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Confirm button of the update dialog: opens the download link in a browser. A forced update keeps
 * the dialog open, so the user cannot go back to the app without updating.
 */
internal class UpdateConfirmButton(
    private val context: Context,
    private val showUpdateDialog: MutableState<Boolean>,
    private val updateInfo: MutableState<UpdateInfo?>
) {
    @Composable
    operator fun invoke() {
        // With no update info the click does nothing, not even closing the dialog.
        TextButton(onClick = {
            val info = updateInfo.value ?: return@TextButton
            try {
                // NEW_TASK because context may not be an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
                // A missing browser or bad link only shows a toast; the dialog check below still
                // runs.
                Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show()
            }
            if (!info.force) {
                // Reached even after a failed launch, so a non-forced dialog closes either way.
                showUpdateDialog.value = false
            }
        }) {
            Text("立即更新")
        }
    }
}
