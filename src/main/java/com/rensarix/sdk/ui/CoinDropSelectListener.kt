/*
 * Handles a marker click for one coin drop: it clears any stored claim, selects the coin drop in
 * the map view model and hides the pin callout sheet so the two sheets never show together.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.Marker
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixCoinDrop
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

private class CoinDropSelectListener(
    private val mapVM: RensarixMapViewModel,
    private val coinDrop: RensarixCoinDrop,
    private val calloutStyle: RensarixCalloutStyle,
    private val claimedClaim: MutableState<RensarixClaim?>,
    private val showCalloutSheet: MutableState<Boolean>,
    private val showCoinDropCalloutSheet: MutableState<Boolean>,
) : (Marker) -> Boolean {
    override fun invoke(marker: Marker): Boolean {
        claimedClaim.value = null
        mapVM.selectCoinDrop(coinDrop)
        showCalloutSheet.value = false
        // The coin drop sheet opens only for the SHEET style; any other style just updates the
        // selection.
        if (calloutStyle == RensarixCalloutStyle.SHEET)
            showCoinDropCalloutSheet.value = true
        // Returning true marks the click as consumed, so the map skips its default marker
        // behaviour.
        return true
    }
}
