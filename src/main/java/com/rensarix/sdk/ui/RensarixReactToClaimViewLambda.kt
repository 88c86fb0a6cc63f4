/*
 * Provides a no-argument callback that starts a claim's video upload. It sets the shared state to
 * Uploading and zeroes the progress. It then launches ClaimUploadTask in the given scope with the
 * same state holders, so that task reports progress, errors and the finished claim back through
 * them.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveaway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RensarixReactToClaimViewLambda(
    private val scope: CoroutineScope,
    private val videoPath: MutableState<String?>,
    private val state: MutableState<ReactState>,
    private val uploadProgress: MutableState<Float>,
    private val giveaway: RensarixGiveaway,
    private val onClaimed: (RensarixClaim) -> Unit,
    private val pendingClaimId: Int,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Without a recorded video path it returns before touching any state.
        val path = videoPath.value ?: return
        state.value = ReactState.Uploading
        uploadProgress.value = 0f
        scope.launch(
            block = ClaimUploadTask(
                giveaway = giveaway,
                path = path,
                onClaimed = onClaimed,
                pendingClaimId = pendingClaimId,
                uploadProgress = uploadProgress,
                errorMessage = errorMessage,
                state = state,
            ),
        )
    }
}
