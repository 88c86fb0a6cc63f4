/*
 * Cancels an in-progress claim as a no-argument callback: the current claim view model cancels its
 * pending claim, then the shared pending id, giveaway and view model states are cleared.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel

internal class CancelClaimCallback(
    private val reactClaimVM: MutableState<RensarixClaimViewModel?>,
    private val reactPendingClaimId: MutableState<Int?>,
    private val reactGiveaway: MutableState<RensarixGiveaway?>
) : () -> Unit {
    override fun invoke() {
        // This runs before the view model state is nulled, or the safe call would skip the cancel.
        reactClaimVM.value?.cancelPendingClaim()
        reactPendingClaimId.value = null
        reactGiveaway.value = null
        reactClaimVM.value = null
    }
}
