package com.example.mycompose.ammusic

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result for an effect that holds nothing to release.
 */
class MainActivityOnCreateInvokeLambdaLambdaInlinedOnDisposeClosure3x1x7x6x1 : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release
    }
}
