/*
 * Hides the claims sheet by setting its shared visibility flag to false.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState

private class ClaimsSheetDismiss(
    private val showClaimsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showClaimsSheet.value = false }
}
