package com.example.mycompose.ammusic

/**
 * 音质信息
 */
data class KuwoTypeData(
    val level: String? = null,   // 音质ID
    val bitrate: Int? = null,    // 比特率
    val format: String? = null,  // 格式
    val size: String? = null     // 文件大小
)
