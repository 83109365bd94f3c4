package com.example.mycompose.ammusic

/**
 * One song as the API returns it and as the app stores it. Every field has a default so Gson
 * keeps the defaults for keys that a response leaves out.
 */
data class SongItem(
    val id: Long = 0L,
    val mid: String = "",
    val song: String = "",
    val singer: String = "",
    val cover: String = "",
    val url: String? = null,
    val source: String = MusicSource.TENCENT.value,
    val kuwoQuery: String? = null,
    val kuwoPage: Int? = null,
    val kuwoIndex: Int? = null,
    val vid: String = ""
)
