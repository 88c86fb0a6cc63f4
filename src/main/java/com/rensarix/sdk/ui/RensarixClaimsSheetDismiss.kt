/*
 * Dismiss callback that hides the claims sheet by setting its shared flag to false.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState

internal class RensarixClaimsSheetDismiss(
    private val showClaimsSheet: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showClaimsSheet.value = false
    }
}
