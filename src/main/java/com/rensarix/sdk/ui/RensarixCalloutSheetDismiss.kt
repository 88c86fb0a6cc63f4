/*
 * Dismiss callback that hides the callout sheet by clearing its shared flag, then clears the view
 * model's selected pin.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

internal class RensarixCalloutSheetDismiss(
    private val mapVM: RensarixMapViewModel,
    private val showCalloutSheet: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showCalloutSheet.value = false
        mapVM.clearSelectedPin()
    }
}
