/*
 * Checks that the main screen shows its tabs, sources, search hint and library sections after
 * start-up.
 */
package com.example.mycompose.ammusic

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun mainScreenShowsOnceThePlayerHasConnected() {
        waitForText("发现")
        listOf("发现音乐", "QQ音乐", "网易云", "酷我音乐", "搜索歌曲、歌手", "收藏", "本地", "历史").forEach { waitForText(it) }
    }
}
