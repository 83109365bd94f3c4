package com.example.mycompose.ammusic

/**
 * One page of a playlist: its header and the songs of that page.
 */
data class PlaylistData(
    val info: PlaylistInfo = PlaylistInfo(),
    val list: List<SongItem> = emptyList()
)
