/*
 * Pairs a non-null URL string with its file size as Long.
 */
package com.example.mycompose.ammusic

data class MvUrlInfo(
    val url: String,
    val fileSize: Long
)
