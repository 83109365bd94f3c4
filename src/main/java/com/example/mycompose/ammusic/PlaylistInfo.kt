package com.example.mycompose.ammusic

/**
 * Header of an imported playlist.
 */
data class PlaylistInfo(val title: String = "")
