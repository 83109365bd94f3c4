package com.example.mycompose.ammusic

/**
 * The developers' notice; its date tells one notice from the next when it is dismissed.
 */
data class NoticeInfo(
    val enable: Boolean = false,
    val date: String = "",
    val title: String = "",
    val content: String = ""
)
