package com.rensarix.sdk.models

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject

/**
 * Represents a RensaRix reward location
 *
 * @property id Unique identifier for the reward location
 * @property latitude Geographic latitude coordinate as string
 * @property longitude Geographic longitude coordinate as string
 * @property country Country name
 * @property postalCode Postal/ZIP code
 * @property locality City or locality name
 * @property thoroughfare Street name
 * @property subThoroughfare House number within street
 */
data class RensarixLocation(
    val id: String,
    val latitude: String,
    val longitude: String,
    val country: String,
    val postalCode: String,
    val locality: String,
    val thoroughfare: String,
    val subThoroughfare: String
) {
    /**
     * Get coordinate as LatLng for Google Maps; unparsable values fall back to 0.0
     */
    fun coordinate(): LatLng = LatLng(latitude.toDoubleOrNull() ?: 0.0, longitude.toDoubleOrNull() ?: 0.0)

    /**
     * Full formatted address
     */
    fun address(): String {
        val parts = mutableListOf<String>()
        if (subThoroughfare.isNotEmpty()) parts.add(subThoroughfare)
        if (thoroughfare.isNotEmpty()) parts.add(thoroughfare)

        // Empty parts are skipped so no stray spaces or commas appear. For example "12", "Main St"
        // and "Springfield" give "12 Main St, Springfield", and a locality alone gives
        // "Springfield". Country and postal code are never included.
        var address = parts.joinToString(" ")
        if (locality.isNotEmpty()) {
            address += if (address.isEmpty()) locality else ", $locality"
        }
        return address
    }

    /**
     * Calculate distance from the given coordinate in meters
     *
     * @param from Coordinate to measure from
     * @return Distance in meters
     */
    fun distanceInMeters(from: LatLng): Double {
        // distanceBetween writes the distance into results[0]. One slot is enough when bearings
        // are not needed.
        val results = FloatArray(1)
        // Coordinates that fail to parse count as 0.0, so the distance is then measured from
        // latitude 0, longitude 0 rather than failing.
        Location.distanceBetween(
            latitude.toDoubleOrNull() ?: 0.0, longitude.toDoubleOrNull() ?: 0.0,
            from.latitude, from.longitude,
            results
        )
        return results[0].toDouble()
    }

    /**
     * Get formatted distance string based on the measurement system
     *
     * @param from Coordinate to measure from
     * @return Formatted distance string (e.g., "1.2 km" or "1.5 mi")
     */
    fun distanceFormatted(from: LatLng): String {
        val meters = distanceInMeters(from)
        val useMetric = usesMetricSystem()

        return if (useMetric) {
            when {
                // String.format uses the default locale, so the decimal separator may be a comma.
                // For example 1500 m gives "1.5 km" and 950 m gives "950 m".
                meters >= 1000 -> String.format("%.1f km", meters / 1000)
                else -> String.format("%.0f m", meters)
            }
        } else {
            when {
                // 1609.34 m is one mile. For example 800 m gives "2625 ft".
                meters >= 1609.34 -> String.format("%.1f mi", meters / 1609.34)
                else -> String.format("%.0f ft", meters * 3.28084)
            }
        }
    }

    companion object {
        /**
         * Create a RensarixLocation from JSON object
         */
        fun fromJson(json: JSONObject): RensarixLocation {
            // Every key is required, and getString throws JSONException if one is missing.
            return RensarixLocation(
                id = json.getString("id"),
                latitude = json.getString("latitude"),
                longitude = json.getString("longitude"),
                country = json.getString("country"),
                postalCode = json.getString("postal_code"),
                locality = json.getString("locality"),
                thoroughfare = json.getString("thoroughfare"),
                subThoroughfare = json.getString("sub_thoroughfare")
            )
        }
    }
}
