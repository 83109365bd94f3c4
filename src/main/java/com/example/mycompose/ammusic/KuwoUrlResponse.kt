package com.example.mycompose.ammusic

/**
 * 完整的音频链接响应数据
 */
data class KuwoUrlResponse(
    val code: Int,                  // 状态码
    val message: String,            // 状态消息
    val data: KuwoSongData? = null  // 歌曲数据
)
