/*
 * Dismiss callback for the coin drop callout that hides its sheet, then clears the selection by
 * passing null to selectCoinDrop.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

internal class RensarixCoinDropCalloutDismiss(
    private val mapVM: RensarixMapViewModel,
    private val showCoinDropCalloutSheet: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showCoinDropCalloutSheet.value = false
        mapVM.selectCoinDrop(null)
    }
}
