/*
 * Names each screen the app can switch between.
 */
package com.example.mycompose.ammusic

enum class ScreenState {
    MAIN,
    SETTINGS,
    DOWNLOADS,
    FULL_PLAYER,
    LYRICS,
    EQUALIZER
}
