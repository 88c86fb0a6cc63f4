/*
 * Claim selection callback that closes the callout sheet and stores the chosen claim in shared
 * state for whoever observes it.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixClaim

internal class RensarixClaimSelectHandler(
    private val showCalloutSheet: MutableState<Boolean>,
    private val claimedClaim: MutableState<RensarixClaim?>
) : (RensarixClaim) -> Unit {

    override fun invoke(claim: RensarixClaim) {
        showCalloutSheet.value = false
        claimedClaim.value = claim
    }
}
