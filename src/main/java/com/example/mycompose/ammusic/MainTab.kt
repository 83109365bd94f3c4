/*
 * Enumerates four main tabs; declaration order fixes each constant's ordinal.
 */
package com.example.mycompose.ammusic

enum class MainTab {
    DISCOVER,
    FAVORITES,
    LOCAL,
    HISTORY
}
