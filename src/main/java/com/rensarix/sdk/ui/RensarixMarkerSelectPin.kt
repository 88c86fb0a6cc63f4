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
    private val claimedClaimDelegate: MutableState<RensarixClaim?>,
    private val showCoinDropCalloutSheetDelegate: MutableState<Boolean>,
    private val showCalloutSheetDelegate: MutableState<Boolean>
) : (Marker) -> Boolean {

    /**
     * Clears any claimed claim and selects this pin; the coin drop sheet is closed so it cannot
     * stay open beside this pin's callout.
     */
    override fun invoke(it: Marker): Boolean {
        setClaimedClaim(claimedClaimDelegate, null)
        mapVM.selectPin(pin)
        setShowCoinDropCalloutSheet(showCoinDropCalloutSheetDelegate, false)
        // With other callout styles the sheet flag is left as is.
        if (calloutStyle == RensarixCalloutStyle.SHEET) {
            setShowCalloutSheet(showCalloutSheetDelegate, true)
        }
        // Returning true consumes the click, so the map skips its default marker handling.
        return true
    }
}
