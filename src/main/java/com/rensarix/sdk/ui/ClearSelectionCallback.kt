/*
 * Resets the map selection as a no-argument callback: it clears the stored claimed claim, has the
 * map view model clear its selected pin, and hides the callout sheet.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

internal class ClearSelectionCallback(
    private val mapVM: RensarixMapViewModel,
    private val claimedClaim: MutableState<RensarixClaim?>,
    private val showCalloutSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        claimedClaim.value = null
        mapVM.clearSelectedPin()
        showCalloutSheet.value = false
    }
}
