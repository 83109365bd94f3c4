/*
 * Unit tests of LyricParser.parse on hand-made LyricData. They cover plain LRC with two fraction
 * forms, QQ word-timed lines taking precedence over LRC, NetEase word-timed lines mixed with JSON
 * credit lines, and null or empty input. Each checks start times, text, per-word timing and how
 * translations are paired by time.
 */
package com.example.mycompose.ammusic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LyricParserTest {
    @Test
    fun lrcReadsBothFractionFormsSortsAndMatchesTranslationsWithin200ms() {
        // [00:05.500] reads as 5,500 ms and [00:01.45] as 1,450 ms, so three-digit and two-digit
        // fractions agree. The blank and untagged lines are dropped and the rest are sorted by
        // time.
        val lines = LyricParser.parse(
            LyricData(
                lrc = "[00:05.500]second\n[00:01.45]first\n[00:09.00]   \nnot a lyric\n[00:12.00]third",
                yrc = null,
                trans = "[00:01.55]第一\n[00:05.80]too far\n[00:12.00]第三"
            )
        )
        assertEquals(listOf(1450L, 5500L, 12000L), lines.map { it.startTime })
        assertEquals(listOf("first", "second", "third"), lines.map { it.text })
        // 01.55 is 100 ms from 1,450 and pairs with it, while 05.80 is 300 ms from 5,500 and
        // misses.
        assertEquals(listOf("第一", null, "第三"), lines.map { it.translation })
        assertNull(lines[0].words)
    }

    @Test
    fun qqWordTimedLinesWinOverLrcAndKeepTheirWords() {
        val lines = LyricParser.parse(
            LyricData(
                lrc = "[00:01.00]ignored",
                yrc = "[1000,1000]你(1000,400)好(1400,600)\n[3000,500]plain",
                trans = "[00:01.30]hello"
            )
        )
        // The yrc lines are used and the lrc line is not, so only the two yrc lines remain.
        assertEquals(2, lines.size)
        assertEquals("你好", lines[0].text)
        assertEquals(1000L, lines[0].duration)
        assertEquals(listOf(LyricWord("你", 1000, 400), LyricWord("好", 1400, 600)), lines[0].words)
        // The translation at 1,300 ms is 300 ms from the line's 1,000 ms start, yet still pairs
        // with it.
        assertEquals("hello", lines[0].translation)
        assertEquals("plain", lines[1].text)
        assertNull(lines[1].words)
    }

    @Test
    fun neteaseWordTimedAndJsonLinesAreReadTogether() {
        val lines = LyricParser.parse(
            LyricData(
                lrc = null,
                yrc = "[2000,1500](2000,700,0)Hello (2700,800,0)world\n" +
                    "{\"t\":0,\"c\":[{\"tx\":\"作词: \"},{\"tx\":\"某人\"}]}",
                trans = "[00:02.10]你好世界"
            )
        )
        // The JSON credit line has t 0 and comes first. Its c parts are joined into one text that
        // has no words.
        assertEquals(listOf(0L, 2000L), lines.map { it.startTime })
        assertEquals("作词: 某人", lines[0].text)
        assertNull(lines[0].words)
        // The space after "Hello" is not kept, so the words join as "Helloworld".
        assertEquals("Helloworld", lines[1].text)
        assertEquals(listOf(2000L, 2700L), lines[1].words!!.map { it.startTime })
        assertEquals("你好世界", lines[1].translation)
    }

    @Test
    fun missingDataGivesNoLines() {
        assertEquals(emptyList<LyricLine>(), LyricParser.parse(null))
        assertEquals(emptyList<LyricLine>(), LyricParser.parse(LyricData(null, "", null)))
    }
}
