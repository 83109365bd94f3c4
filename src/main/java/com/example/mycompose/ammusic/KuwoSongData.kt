package com.example.mycompose.ammusic

/**
 * 歌曲数据
 */
data class KuwoSongData(
    val song: String,           // 歌名
    val singer: String,         // 歌手
    val picture: String? = null, // 封面图片
    val rid: String,            // 歌曲ID
    val time: Int? = null,      // 时长
    val album: String? = null,  // 专辑
    val types: List<KuwoTypeData>? = null, // 可用音质列表
    val url: String? = null,     // 播放链接
    val size: String? = null,    // 文件大小
    val format: String? = null,  // 当前音质文件格式
    val bitrate: Int? = null,    // 当前音质比特率
    val level: String? = null    // 当前音质ID
)
