/*
 * Builds the map's initial camera state, centred on the user's current location when one is known
 * and zoomed to the theme's initial zoom level.
 */
package com.rensarix.sdk.ui

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.services.RensarixLocationManager

internal class RensarixMapCameraPositionInitializer(
    private val locationManager: RensarixLocationManager
) : () -> CameraPositionState {

    override fun invoke(): CameraPositionState {
        val cps = CameraPositionState()
        // Falls back to a fixed default center while the user location is unknown
        val center = LatLng(
            locationManager.userLocation.value?.latitude ?: 33.749,
            locationManager.userLocation.value?.longitude ?: -84.388
        )
        // Latitude and longitude fall back separately, each using its default only when
        // userLocation is null. The location is read once here, when the state is created.
        cps.position = CameraPosition.fromLatLngZoom(center, Rensarix.theme.initialZoom)
        return cps
    }
}
