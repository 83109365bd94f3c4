/*
 * Describes one song record: id, song and singer are required, while every other field defaults to
 * null.
 */
package com.example.mycompose.ammusic

data class NeteaseSongData(
    val id: Long,
    val song: String,
    val singer: String,
    val album: String? = null,
    val time: String? = null,
    val quality: String? = null,
    val cover: String? = null,
    val interval: String? = null,
    val link: String? = null,
    val size: String? = null,
    val kbps: String? = null,
    val url: String? = null
)
