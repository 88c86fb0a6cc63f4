/*
 * Handles a marker click for one giveaway pin: it clears any stored claim, selects the pin in the
 * map view model and hides the coin drop sheet so the two sheets never show together.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.Marker
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveawayPin
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

private class PinSelectListener(
    private val mapVM: RensarixMapViewModel,
    private val pin: RensarixGiveawayPin,
    private val calloutStyle: RensarixCalloutStyle,
    private val claimedClaim: MutableState<RensarixClaim?>,
    private val showCoinDropCalloutSheet: MutableState<Boolean>,
    private val showCalloutSheet: MutableState<Boolean>,
) : (Marker) -> Boolean {
    override fun invoke(marker: Marker): Boolean {
        claimedClaim.value = null
        mapVM.selectPin(pin)
        showCoinDropCalloutSheet.value = false
        // The pin callout sheet opens only for the SHEET style; any other style just updates the
        // selection.
        if (calloutStyle == RensarixCalloutStyle.SHEET) {
            showCalloutSheet.value = true
        }
        // Returning true consumes the click, so the map skips its default marker behaviour.
        return true
    }
}
