/*
 * Marker click handler for a coin drop. It clears any claimed claim, selects the coin drop in the
 * view model and closes the pin callout sheet. It opens the coin drop sheet only when the callout
 * style is SHEET.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.Marker
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixCoinDrop
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

internal class RensarixMarkerSelectCoinDrop(
    private val mapVM: RensarixMapViewModel,
    private val coinDrop: RensarixCoinDrop,
    private val calloutStyle: RensarixCalloutStyle,
    private val claimedClaim: MutableState<RensarixClaim?>,
    private val showCalloutSheet: MutableState<Boolean>,
    private val showCoinDropCalloutSheet: MutableState<Boolean>
) : (Marker) -> Boolean {

    override fun invoke(marker: Marker): Boolean {
        claimedClaim.value = null
        mapVM.selectCoinDrop(coinDrop)
        showCalloutSheet.value = false
        if (calloutStyle == RensarixCalloutStyle.SHEET) {
            showCoinDropCalloutSheet.value = true
        }
        // Returning true consumes the click, so the map's default marker handling does not run.
        return true
    }
}
