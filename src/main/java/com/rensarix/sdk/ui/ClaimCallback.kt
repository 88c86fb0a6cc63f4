/*
 * Finishes a claim as a callback given the resulting claim: it clears the pending id and giveaway,
 * passes the claim to the current view model, drops that view model and stores the claim.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel

internal class ClaimCallback(
    private val reactPendingClaimId: MutableState<Int?>,
    private val reactGiveaway: MutableState<RensarixGiveaway?>,
    private val reactClaimVM: MutableState<RensarixClaimViewModel?>,
    private val claimedClaim: MutableState<RensarixClaim?>
) : (RensarixClaim) -> Unit {
    override fun invoke(claim: RensarixClaim) {
        reactPendingClaimId.value = null
        reactGiveaway.value = null
        // The result goes to the view model before its state is nulled next, otherwise the safe
        // call would skip it.
        reactClaimVM.value?.setClaimResult(claim)
        reactClaimVM.value = null
        claimedClaim.value = claim
    }
}
