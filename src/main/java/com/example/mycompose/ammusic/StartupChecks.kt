/*
 * Start-up coroutine that fetches update and notice information on the IO dispatcher and then
 * fills the dialog states in the calling context. The two checks run one after the other, each in
 * its own try block, so a failed update fetch does not stop the notice check.
 */
package com.example.mycompose.ammusic

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartupChecks(
    private val context: Context,
    private val appVersion: String,
    private val apiRepo: ApiRepository,
    private val globalUpdateInfo: MutableState<UpdateInfo?>,
    private val showGlobalUpdateDialog: MutableState<Boolean>,
    private val noticeInfo: MutableState<NoticeInfo?>,
    private val showNoticeDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Update check
        if (DataManager.isAutoUpdateEnabled(context)) {
            try {
                val fetchedUpdate: UpdateInfo? = withContext(Dispatchers.IO, FetchStartupUpdate(apiRepo))
                // The dialog opens only when isNewerVersion holds for the app's version against
                // the fetched version; a null answer shows nothing.
                if (fetchedUpdate != null && isNewerVersion(appVersion, fetchedUpdate.version)) {
                    globalUpdateInfo.value = fetchedUpdate
                    showGlobalUpdateDialog.value = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Notice check
        try {
            val fetchedNotice: NoticeInfo? = withContext(Dispatchers.IO, FetchStartupNotice(apiRepo))
            if (fetchedNotice != null && fetchedNotice.enable) {
                noticeInfo.value = fetchedNotice
                // noticeInfo is set even when the dialog stays hidden. The dialog opens only if
                // the notice's date differs from the stored dismissed date, so a dismissed notice
                // returns only when its date changes.
                val lastDismissedDate = DataManager.getDismissedNoticeDate(context)
                if (lastDismissedDate != fetchedNotice.date) {
                    showNoticeDialog.value = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
