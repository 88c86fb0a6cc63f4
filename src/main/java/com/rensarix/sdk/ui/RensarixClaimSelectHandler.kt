package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixClaim

internal class RensarixClaimSelectHandler(
    private val showCalloutSheetDelegate: MutableState<Boolean>,
    private val claimedClaimDelegate: MutableState<RensarixClaim?>
) : (RensarixClaim) -> Unit {

    /**
     * Choosing a claim hides the callout sheet first, then stores the claim.
     */
    override fun invoke(claim: RensarixClaim) {
        setShowCalloutSheet(showCalloutSheetDelegate, false)
        setClaimedClaim(claimedClaimDelegate, claim)
    }
}
