package com.rensarix.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.rensarix.sdk.services.RensarixAPIClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Cancels the pending claim when the view leaves composition while no upload is running
// and no video has been recorded.
internal class ClaimScreenDisposer(
    private val scope: CoroutineScope,
    private val state: MutableState<ReactState>,
    private val videoPath: MutableState<String?>,
    private val pendingClaimId: Int,
) : DisposableEffectResult {

    override fun dispose() {
        // Keep the claim while an upload runs or a recording exists; otherwise leaving abandons
        // it.
        if (state.value != ReactState.Uploading && videoPath.value == null) {
            scope.launch {
                try {
                    // Cancellation is best effort; failures are ignored.
                    RensarixAPIClient.cancelPendingClaim(pendingClaimId)
                } catch (_: Exception) {}
            }
        }
    }
}
