package com.rensarix.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Releases the preview's ExoPlayer when the preview view leaves composition.
class PreviewVideoDisposer(
    private val exoPlayer: ExoPlayer,
) : DisposableEffectResult {

    override fun dispose() {
        // A released player cannot be reused, so each preview needs a new one.
        exoPlayer.release()
    }
}
