package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState

internal class RensarixClaimsSheetDismiss(
    private val showClaimsSheetDelegate: MutableState<Boolean>
) : () -> Unit {

    /**
     * Only hides the claims sheet; other sheet state is untouched.
     */
    override fun invoke() {
        setShowClaimsSheet(showClaimsSheetDelegate, false)
    }
}
