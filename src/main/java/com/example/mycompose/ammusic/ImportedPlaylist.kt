/*
 * Groups a playlist's info and its songs under a string id.
 */
package com.example.mycompose.ammusic

data class ImportedPlaylist(
    val id: String,
    val info: PlaylistInfo,
    val songs: List<SongItem>
)
