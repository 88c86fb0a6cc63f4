package com.rensarix.sdk.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Stops an in-flight recording and unbinds the camera when the camera view leaves composition.
class CameraViewDisposer(
    private val context: Context,
    private val recordingState: MutableState<Recording?>,
) : DisposableEffectResult {

    override fun dispose() {
        // Null when nothing is recording, so there is nothing to stop.
        recordingState.value?.stop()
        try {
            // get() blocks until the provider is available; failures are swallowed so disposal
            // never throws.
            ProcessCameraProvider.getInstance(context).get().unbindAll()
        } catch (_: Exception) {}
    }
}
