package com.example.mycompose.ammusic

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.isRoot
import org.junit.Test

class DbgTlibTest : AppTest() {
    @Test
    fun dbg() {
        clickIcon("设置")
        compose.onNodeWithText("导入歌单").performScrollTo()
        println("DBG scrolled")
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("导入歌单").performClick()
        println("DBG clicked")
        repeat(5) { compose.mainClock.advanceTimeBy(500); println("DBG adv $it") }
        println(compose.onAllNodes(isRoot()).printToString())
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        println("DBG idle")
    }
}
