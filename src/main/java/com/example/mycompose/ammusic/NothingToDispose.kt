/*
 * Ends a DisposableEffect whose setup leaves nothing to release.
 */
package com.example.mycompose.ammusic

import androidx.compose.runtime.DisposableEffectResult

class NothingToDispose : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release
    }
}
