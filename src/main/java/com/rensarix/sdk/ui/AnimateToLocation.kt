/*
 * Moves the map camera to a device location: the location's latitude and longitude become a LatLng
 * at zoom 15, and the camera state animates there while this call suspends.
 */
package com.rensarix.sdk.ui

import android.location.Location
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

internal suspend fun animateToLocation(cameraPositionState: CameraPositionState, loc: Location) {
    val latLng = LatLng(loc.latitude, loc.longitude)
    val camera = CameraUpdateFactory.newLatLngZoom(latLng, 15f)
    cameraPositionState.animate(camera)
}
