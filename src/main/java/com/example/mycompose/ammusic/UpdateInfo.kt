package com.example.mycompose.ammusic

/**
 * The newest release: a forced update cannot be dismissed.
 */
data class UpdateInfo(
    val version: String = "",
    val force: Boolean = false,
    val url: String = "",
    val content: String = ""
)
