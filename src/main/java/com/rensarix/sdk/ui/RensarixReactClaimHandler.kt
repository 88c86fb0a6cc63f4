/*
 * Callback that starts a reaction to a claim. It hides the callout sheet and stores the claim id,
 * its giveaway and its claim view model in shared state for observers to read.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel

internal class RensarixReactClaimHandler(
    private val showCalloutSheet: MutableState<Boolean>,
    private val reactPendingClaimId: MutableState<Int?>,
    private val reactGiveaway: MutableState<RensarixGiveaway?>,
    private val reactClaimVM: MutableState<RensarixClaimViewModel?>
) : (Int, RensarixGiveaway, RensarixClaimViewModel) -> Unit {

    override fun invoke(id: Int, giveaway: RensarixGiveaway, vm: RensarixClaimViewModel) {
        showCalloutSheet.value = false
        reactPendingClaimId.value = id
        reactGiveaway.value = giveaway
        reactClaimVM.value = vm
    }
}
