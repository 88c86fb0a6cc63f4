/*
 * Closes the coin drop callout sheet, then deselects any coin drop by passing null to the map view
 * model.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

private class CoinDropDismiss(
    private val mapVM: RensarixMapViewModel,
    private val showCoinDropCalloutSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showCoinDropCalloutSheet.value = false; mapVM.selectCoinDrop(null) }
}
