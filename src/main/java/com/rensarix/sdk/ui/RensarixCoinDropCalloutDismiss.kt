package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

internal class RensarixCoinDropCalloutDismiss(
    private val mapVM: RensarixMapViewModel,
    private val showCoinDropCalloutSheetDelegate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        setShowCoinDropCalloutSheet(showCoinDropCalloutSheetDelegate, false)
        // The selected coin drop is reset to null along with hiding its sheet.
        mapVM.selectCoinDrop(null)
    }
}
