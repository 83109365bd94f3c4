package com.example.mycompose.ammusic

import kotlinx.coroutines.CoroutineScope

/** Fetches the notice for the startup check; null when the request fails. */
internal class FetchStartupNotice(
    private val apiRepo: ApiRepository
) : suspend (CoroutineScope) -> NoticeInfo? {
    /**
     * This is the same getNotice call as FetchNoticeOnDemand. The two differ only in when they are
     * run.
     */
    override suspend fun invoke(scope: CoroutineScope): NoticeInfo? = apiRepo.getNotice()
}
