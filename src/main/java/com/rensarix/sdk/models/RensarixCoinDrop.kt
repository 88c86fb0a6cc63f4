/*
 * Models a timed coin drop at a map position, built from a JSON object by fromJson. It answers
 * expiry and countdown questions from the expiry string. That string is parsed again on every read
 * of expiresDate, so isExpired and timeRemaining each reparse it and nothing is cached.
 */
package com.rensarix.sdk.models

import com.google.android.gms.maps.model.LatLng
import java.util.Date
import org.json.JSONObject

/**
 * GPS-based coin drop.
 */
data class RensarixCoinDrop(
    val id: String,
    val amount: Int,
    val droppedAt: String,
    val expiresAt: String,
    val latitude: Double,
    val longitude: Double,
    val distanceToClaimInFeet: Double,
) {
    val coordinate: LatLng get() = LatLng(latitude, longitude)

    val expiresDate: Date? get() = parseISODate(expiresAt)

    val isExpired: Boolean
        get() {
            // An expiry string that cannot be parsed is treated as already expired.
            val d = expiresDate ?: return true
            // Equality counts as expired. At that instant timeRemaining still returns "00",
            // because its own check is a strict greater-than.
            return Date() >= d
        }

    /**
     * Returns "Ended" once expired, "m:ss" while at least a minute remains
     * (e.g. "2:03"), or "ss" once under a minute (e.g. "05").
     * Returns null if the expiry date can't be parsed.
     */
    fun timeRemaining(now: Date = Date()): String? {
        val e = expiresDate ?: return null
        if (now > e) return "Ended"

        val diffMs = e.time - now.time
        // Integer division drops the leftover milliseconds, so 123,900 ms gives 123 s, which
        // splits into 2 minutes and 3 seconds and formats as "2:03".
        val totalSeconds = diffMs / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60

        return if (minutes >= 1) {
            String.format("%d:%02d", minutes, seconds)
        } else {
            String.format("%02d", seconds)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): RensarixCoinDrop {
            return RensarixCoinDrop(
                id = json.getString("id"),
                amount = json.getInt("amount"),
                droppedAt = json.getString("dropped_at"),
                expiresAt = json.getString("expires_at"),
                latitude = json.getDouble("latitude"),
                longitude = json.getDouble("longitude"),
                distanceToClaimInFeet = json.optDouble("distance_to_claim_in_feet", 0.0),
            )
        }
    }
}
