package com.example.mycompose.ammusic

import kotlinx.coroutines.CoroutineScope

/** Fetches the notice when the user opens it from settings and no enabled one is cached. */
internal class FetchNoticeOnDemand(
    private val apiRepo: ApiRepository
) : suspend (CoroutineScope) -> NoticeInfo? {
    /**
     * Each call makes a fresh request. A null from getNotice is passed on unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): NoticeInfo? = apiRepo.getNotice()
}
