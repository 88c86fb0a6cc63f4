/*
 * Records a pending claim request by hiding the pin callout sheet and storing its id, giveaway and
 * claim view model in shared state.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel

private class ReactClaimRequest(
    private val showCalloutSheet: MutableState<Boolean>,
    private val reactPendingClaimId: MutableState<Int?>,
    private val reactGiveaway: MutableState<RensarixGiveaway?>,
    private val reactClaimVM: MutableState<RensarixClaimViewModel?>,
) : (Int, RensarixGiveaway, RensarixClaimViewModel) -> Unit {
    override fun invoke(id: Int, giveaway: RensarixGiveaway, vm: RensarixClaimViewModel) {
        showCalloutSheet.value = false
        // Each call overwrites the previously stored request in all three fields.
        reactPendingClaimId.value = id
        reactGiveaway.value = giveaway
        reactClaimVM.value = vm
    }
}
