/*
 * Closes the pin callout sheet by setting its visibility flag to false, then clears the map view
 * model's selected pin.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

private class CalloutSheetDismiss(
    private val mapVM: RensarixMapViewModel,
    private val showCalloutSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showCalloutSheet.value = false; mapVM.clearSelectedPin() }
}
