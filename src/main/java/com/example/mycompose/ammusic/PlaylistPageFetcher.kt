package com.example.mycompose.ammusic

/**
 * 拉取歌单的下一页数据。
 */
internal suspend fun fetchPlaylistPage(
    apiRepo: ApiRepository,
    playlist: ImportedPlaylist,
    nextPage: Int
): PlaylistData? = apiRepo.getPlaylist(playlist.id, nextPage)
