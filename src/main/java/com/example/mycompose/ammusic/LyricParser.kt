/*
 * Turns a LyricData's raw strings into a list of LyricLine sorted by start time, with translations
 * attached. parse first builds a map from start time to translation out of the LRC-style trans
 * text. It then parses yrc, the word-timed text, when present, and otherwise plain LRC. parseYrc
 * inspects the yrc text to pick one of two word-timing dialects. Every line parser looks up its
 * translation by exact start time, and otherwise takes the first map entry, in reading order,
 * within a tolerance.
 */
package com.example.mycompose.ammusic

import java.util.regex.Pattern
import kotlin.math.abs

object LyricParser {
    // 匹配 LRC 格式: [mm:ss.xx] 歌词
    private val lrcPattern = Pattern.compile("\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})](.*)")
    // 匹配 YRC 行格式: [start,duration]词内容
    private val yrcLinePattern = Pattern.compile("^\\[(\\d+),(\\d+)\\](.*)")
    // QQ 逐字格式: 歌词(开始,持续)
    private val qqYrcWordPattern = Pattern.compile("([^\\(]+)\\((\\d+),(\\d+)\\)")
    // 网易云逐字格式: (开始,持续,未知)歌词
    private val neteaseYrcWordPattern = Pattern.compile("\\((\\d+),(\\d+),(\\d+)\\)([^()]+)")
    // 网易云逐字 JSON 格式片段
    private val neteaseJsonTimePattern = Pattern.compile("\\\"t\\\"\\s*:\\s*(\\d+)")
    /**
     * Both JSON patterns are used with find rather than matches, so they pull fields out of a line
     * without parsing the JSON; the lazy text pattern can yield several pieces per line.
     */
    private val neteaseJsonTextPattern = Pattern.compile("\\\"tx\\\"\\s*:\\s*\\\"(.*?)\\\"")

    /**
     * Null data gives an empty list, and non-empty yrc is always chosen over lrc even when both
     * are present.
     */
    fun parse(data: LyricData?): List<LyricLine> {
        if (data == null) return emptyList()

        val translationMap = parseTrans(data.trans)

        if (!data.yrc.isNullOrEmpty()) {
            return parseYrc(data.yrc, translationMap)
        }

        return parseLrc(data.lrc, translationMap)
    }

    /**
     * Only lines that fully match the LRC pattern count, and blank content is dropped; a repeated
     * timestamp keeps the last translation read.
     */
    private fun parseTrans(trans: String?): Map<Long, String> {
        if (trans.isNullOrEmpty()) return emptyMap()
        val map = mutableMapOf<Long, String>()
        trans.lines().forEach { line ->
            val matcher = lrcPattern.matcher(line)
            if (matcher.matches()) {
                val m = matcher.group(1)?.toLong() ?: 0
                val s = matcher.group(2)?.toLong() ?: 0
                val msStr = matcher.group(3) ?: "0"
                val msVal = msStr.toLong()
                // A two-digit fraction is hundredths, so it is scaled by 10, while three digits
                // are already milliseconds: [01:02.50] gives 60000 + 2000 + 500 = 62500.
                val ms = if (msStr.length == 2) msVal * 10 else msVal
                val startTime = m * 60000 + s * 1000 + ms
                val content = matcher.group(4)?.trim() ?: ""
                if (content.isNotEmpty()) map[startTime] = content
            }
        }
        return map
    }

    private fun parseLrc(lrc: String?, transMap: Map<Long, String>): List<LyricLine> {
        if (lrc.isNullOrEmpty()) return emptyList()
        val lines = mutableListOf<LyricLine>()
        lrc.lines().forEach { line ->
            val matcher = lrcPattern.matcher(line)
            if (matcher.matches()) {
                val m = matcher.group(1)?.toLong() ?: 0
                val s = matcher.group(2)?.toLong() ?: 0
                val msStr = matcher.group(3) ?: "0"
                val msVal = msStr.toLong()
                val ms = if (msStr.length == 2) msVal * 10 else msVal
                val startTime = m * 60000 + s * 1000 + ms
                val text = matcher.group(4)?.trim() ?: ""

                // 尝试匹配翻译
                val transText = transMap[startTime] ?: transMap.entries.find { abs(it.key - startTime) < 200 }?.value

                // Timestamp-only lines are skipped, and LRC lines carry duration 0 and no word
                // list.
                if (text.isNotEmpty()) {
                    lines.add(LyricLine(startTime, 0, text, null, transText))
                }
            }
        }
        // sortedBy is stable, so lines with equal start times keep their input order.
        return lines.sortedBy { it.startTime }
    }

    private fun parseYrc(yrc: String, transMap: Map<Long, String>): List<LyricLine> {
        val normalized = yrc.trim()
        // A single matching line, either a JSON object with t and tx keys or a [start,duration]
        // header followed directly by a three-number group, switches the whole text to the NetEase
        // parser; otherwise the Tencent one is used.
        val isNeteaseYrc = normalized.lines().any { raw ->
            val line = raw.trim()
            (line.startsWith("{") && line.contains("\"t\"") && line.contains("\"tx\"")) ||
                line.contains(Regex("^\\[\\d+,\\d+]\\(\\d+,\\d+,\\d+\\)"))
        }
        return if (isNeteaseYrc) {
            parseNeteaseYrc(normalized, transMap)
        } else {
            parseTencentYrc(normalized, transMap)
        }
    }

    private fun parseTencentYrc(yrc: String, transMap: Map<Long, String>): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        yrc.lines().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return@forEach

            val lineMatcher = yrcLinePattern.matcher(trimmed)
            if (lineMatcher.matches()) {
                val start = lineMatcher.group(1)?.toLong() ?: 0L
                val duration = lineMatcher.group(2)?.toLong() ?: 0L
                val wordsContent = lineMatcher.group(3) ?: ""

                val words = mutableListOf<LyricWord>()
                val wordParts = qqYrcWordPattern.matcher(wordsContent)
                // The text before each (start,duration) is not trimmed, so spaces between words
                // survive the join below.
                while (wordParts.find()) {
                    val word = wordParts.group(1) ?: ""
                    val wordStart = wordParts.group(2)?.toLong() ?: 0L
                    val wordDuration = wordParts.group(3)?.toLong() ?: 0L
                    if (word.isNotEmpty()) {
                        words.add(LyricWord(word, wordStart, wordDuration))
                    }
                }

                val text = if (words.isNotEmpty()) {
                    words.joinToString("") { it.text }
                } else {
                    // This runs when no timed word matched; it strips any leftover
                    // (start,duration) groups and keeps the rest as plain text.
                    wordsContent.replace("\\(\\d+,\\d+\\)".toRegex(), "").trim()
                }

                if (text.isNotEmpty()) {
                    val transText = transMap[start] ?: transMap.entries.find { abs(it.key - start) < 500 }?.value
                    // The word list is null instead of empty when no timed words were found.
                    lines.add(LyricLine(start, duration, text, words.ifEmpty { null }, transText))
                }
            }
        }
        return lines.sortedBy { it.startTime }
    }

    private fun parseNeteaseYrc(yrc: String, transMap: Map<Long, String>): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        yrc.lines().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return@forEach

            val lineMatcher = yrcLinePattern.matcher(trimmed)
            if (lineMatcher.matches()) {
                val start = lineMatcher.group(1)?.toLong() ?: 0L
                val duration = lineMatcher.group(2)?.toLong() ?: 0L
                val wordsContent = lineMatcher.group(3) ?: ""

                val words = mutableListOf<LyricWord>()
                val wordParts = neteaseYrcWordPattern.matcher(wordsContent)
                while (wordParts.find()) {
                    val wordStart = wordParts.group(1)?.toLong() ?: 0L
                    val wordDuration = wordParts.group(2)?.toLong() ?: 0L
                    // Words are trimmed here, so spaces vanish on joining: (0,300,0)Hello
                    // (300,200,0)world becomes Helloworld.
                    val word = wordParts.group(4)?.trim().orEmpty()
                    if (word.isNotEmpty()) {
                        words.add(LyricWord(word, wordStart, wordDuration))
                    }
                }

                val text = if (words.isNotEmpty()) {
                    words.joinToString("") { it.text }
                } else {
                    wordsContent.replace("\\(\\d+,\\d+,\\d+\\)".toRegex(), "").trim()
                }

                if (text.isNotEmpty()) {
                    val transText = transMap[start] ?: transMap.entries.find { abs(it.key - start) < 500 }?.value
                    lines.add(LyricLine(start, duration, text, words.ifEmpty { null }, transText))
                }
                // A line with a [start,duration] header never reaches the JSON branch, even when
                // its text is empty.
                return@forEach
            }

            // 网易云 JSON 格式行: {"t":开始时间,"tx":"文字"}
            if (trimmed.startsWith("{") && trimmed.contains("\"t\"") && trimmed.contains("\"tx\"")) {
                // A JSON line without a numeric t field is skipped entirely.
                val start = neteaseJsonTimePattern.matcher(trimmed).let { m ->
                    if (m.find()) m.group(1)?.toLong() ?: 0L else return@forEach
                }
                val textParts = mutableListOf<String>()
                val textMatcher = neteaseJsonTextPattern.matcher(trimmed)
                while (textMatcher.find()) {
                    // 还原双重转义的字符
                    val piece = textMatcher.group(1)
                        ?.replace("\\\\n", "\n")
                        ?.replace("\\\\\\\"", "\\\"")
                        ?.replace("\\\\/", "/")
                        .orEmpty()
                    if (piece.isNotEmpty()) textParts.add(piece)
                }
                val text = textParts.joinToString("")
                if (text.isBlank()) return@forEach

                val transText = transMap[start] ?: transMap.entries.find { abs(it.key - start) < 500 }?.value
                // JSON lines have no duration or word timing, so both are left empty.
                lines.add(LyricLine(start, 0L, text, null, transText))
            }
        }
        return lines.sortedBy { it.startTime }
    }
}
