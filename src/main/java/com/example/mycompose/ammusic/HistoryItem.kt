/*
 * Pairs a SongItem with a Long timestamp; equality compares both fields.
 */
package com.example.mycompose.ammusic

data class HistoryItem(val song: SongItem, val timestamp: Long)
