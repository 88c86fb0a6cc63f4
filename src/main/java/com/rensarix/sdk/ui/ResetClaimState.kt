package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import java.io.File

// Discards the recorded video and resets the view to the get-ready state for a retake.
internal class ResetClaimState(
    private val videoPath: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val frameCount: MutableState<Int>,
    private val faceFrameCount: MutableState<Int>,
    private val state: MutableState<ReactState>,
) : () -> Unit {

    override fun invoke() {
        videoPath.value?.let { path ->
            try {
                // A failed delete is ignored; the path is cleared regardless, so a leftover file
                // is forgotten.
                File(path).delete()
            } catch (_: Exception) {}
        }
        videoPath.value = null
        errorMessage.value = null
        // Both counters restart at zero so the retake is judged on its own frames.
        frameCount.value = 0
        faceFrameCount.value = 0
        state.value = ReactState.GetReady
    }
}
