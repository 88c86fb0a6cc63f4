/*
 * Animates a map camera to centre on a given location; zoomToLocation suspends, so it must run
 * inside a coroutine.
 */
package com.rensarix.sdk.ui

import android.location.Location
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

private class CameraZoomToLocation(
    private val cameraPositionState: CameraPositionState,
    private val loc: Location,
) {
    suspend fun zoomToLocation() {
        // Zoom level 15 is fixed; the location's accuracy is not used.
        val update = CameraUpdateFactory.newLatLngZoom(
            LatLng(loc.latitude, loc.longitude), 15f
        )
        cameraPositionState.animate(update)
    }
}
