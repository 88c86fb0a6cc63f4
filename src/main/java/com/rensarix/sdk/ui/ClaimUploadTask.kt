/*
 * The upload runs on the IO dispatcher while each progress callback writes into shared Compose
 * state; afterwards only the failure path touches the error message and screen state.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.services.RensarixAPIClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads the recorded reaction, deducts the claim cost from the coin balance and reports the
// claim; on failure shows the error and returns to the preview.
internal class ClaimUploadTask(
    private val giveaway: RensarixGiveaway,
    private val path: String,
    private val onClaimed: (RensarixClaim) -> Unit,
    private val pendingClaimId: Int,
    private val uploadProgress: MutableState<Float>,
    private val errorMessage: MutableState<String?>,
    private val state: MutableState<ReactState>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val claim = withContext(Dispatchers.IO) {
                RensarixAPIClient.submitReaction(pendingClaimId, File(path)) { p ->
                    uploadProgress.value = p.toFloat()
                }
            }
            // The balance never goes below zero: a balance of 30 and a cost of 50 give -20, which
            // is stored as 0.
            Rensarix.coinBalance = (Rensarix.coinBalance - giveaway.claimCostInCoins).coerceAtLeast(0)
            try {
                // A failed delete is ignored, so the claim is still reported.
                File(path).delete()
            } catch (_: Exception) {}
            onClaimed(claim)
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "Upload failed"
            // Returning to Preview keeps the recorded file, because deletion only happens after a
            // successful upload.
            state.value = ReactState.Preview
        }
    }
}
