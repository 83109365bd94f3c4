package com.example.mycompose.ammusic

import kotlinx.coroutines.CoroutineScope

/** Fetches the newest release for the startup update check; null when the request fails. */
internal class FetchStartupUpdate(
    private val apiRepo: ApiRepository
) : suspend (CoroutineScope) -> UpdateInfo? {
    /**
     * The scope is not used. The result of checkUpdate is returned as is, null included.
     */
    override suspend fun invoke(scope: CoroutineScope): UpdateInfo? = apiRepo.checkUpdate()
}
