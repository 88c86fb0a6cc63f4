/*
 * Cleanup for a DisposableEffect: when Compose disposes the effect, this stops the map view
 * model's timers and then the location manager's updates.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import com.rensarix.sdk.services.RensarixLocationManager
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

internal class MapDisposable(
    private val mapVM: RensarixMapViewModel,
    private val locationManager: RensarixLocationManager
) : DisposableEffectResult {
    override fun dispose() {
        mapVM.stopTimers()
        locationManager.stopUpdating()
    }
}
