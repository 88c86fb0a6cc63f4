package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel

internal class RensarixReactClaimHandler(
    private val showCalloutSheetDelegate: MutableState<Boolean>,
    private val reactPendingClaimIdDelegate: MutableState<Int?>,
    private val reactGiveawayDelegate: MutableState<RensarixGiveaway?>,
    private val reactClaimVMDelegate: MutableState<RensarixClaimViewModel?>
) : (Int, RensarixGiveaway, RensarixClaimViewModel) -> Unit {

    /**
     * Id, giveaway and view model are set together from one call so they describe the same claim;
     * the callout sheet is hidden first.
     */
    override fun invoke(id: Int, giveaway: RensarixGiveaway, vm: RensarixClaimViewModel) {
        setShowCalloutSheet(showCalloutSheetDelegate, false)
        setReactPendingClaimId(reactPendingClaimIdDelegate, id)
        setReactGiveaway(reactGiveawayDelegate, giveaway)
        setReactClaimVM(reactClaimVMDelegate, vm)
    }
}
