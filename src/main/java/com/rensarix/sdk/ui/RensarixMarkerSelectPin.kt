/*
 * Marker click handler for a giveaway pin, the counterpart of the coin drop handler. It resets the
 * claimed claim, selects the pin and hides the coin drop sheet, so the two sheets are never open
 * together.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.Marker
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveawayPin
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

internal class RensarixMarkerSelectPin(
    private val mapVM: RensarixMapViewModel,
    private val pin: RensarixGiveawayPin,
    private val calloutStyle: RensarixCalloutStyle,
    private val claimedClaim: MutableState<RensarixClaim?>,
    private val showCoinDropCalloutSheet: MutableState<Boolean>,
    private val showCalloutSheet: MutableState<Boolean>
) : (Marker) -> Boolean {

    override fun invoke(marker: Marker): Boolean {
        claimedClaim.value = null
        mapVM.selectPin(pin)
        showCoinDropCalloutSheet.value = false
        // For any style other than SHEET, the callout flag is left as it was.
        if (calloutStyle == RensarixCalloutStyle.SHEET) {
            showCalloutSheet.value = true
        }
        return true
    }
}
