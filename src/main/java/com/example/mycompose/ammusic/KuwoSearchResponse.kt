/*
 * Search result with status code and message; the song list may be null.
 */
package com.example.mycompose.ammusic

data class KuwoSearchResponse(
    val code: Int,
    val message: String,
    val data: List<KuwoSongData>? = null
)
