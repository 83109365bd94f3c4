/*
 * Pairs each source's lowercase key with a separate display label.
 */
package com.example.mycompose.ammusic

enum class MusicSource(val value: String, val displayName: String) {
    TENCENT("tencent", "QQ音乐"),
    NETEASE("netease", "网易云"),
    KUWO("kuwo", "酷我音乐")
}
