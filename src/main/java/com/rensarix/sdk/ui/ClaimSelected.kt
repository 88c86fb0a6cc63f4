/*
 * Handles a picked claim by hiding the pin callout sheet and storing the claim in shared state for
 * other UI to read.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixClaim

private class ClaimSelected(
    private val showCalloutSheet: MutableState<Boolean>,
    private val claimedClaim: MutableState<RensarixClaim?>,
) : (RensarixClaim) -> Unit {
    override fun invoke(claim: RensarixClaim) {
        showCalloutSheet.value = false
        claimedClaim.value = claim
    }
}
