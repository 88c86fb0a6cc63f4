/*
 * Models a map pin for a giveaway, built from JSON by fromJson, with derived values recomputed on
 * every read from the stored strings and numbers. The image getters each return the first non-null
 * URL in a fixed order. The date getters pass the stored strings to parseISODate, and isExpired
 * and timeRemaining both build on expiresDate.
 */
package com.rensarix.sdk.models

import com.google.android.gms.maps.model.LatLng
import java.util.Date
import org.json.JSONObject

data class RensarixGiveawayPin(
    val id: Int,
    val name: String,
    val amount: Float,
    val giveawayType: String? = null,
    val mediumThumb: String? = null,
    val mediumMedium: String? = null,
    val mediumLarge: String? = null,
    val mediumOriginal: String? = null,
    val giftCardThumb: String? = null,
    val giftCardMedium: String? = null,
    val giftCardOriginal: String? = null,
    val startsAt: String,
    val expiresAt: String,
    val currentEntries: Int,
    val maxEntries: Int,
    val distanceToClaimInFeet: Double,
    val latitude: Double,
    val longitude: Double,
    val claimCostInCoins: Int = 0,
    val description: String = ""
) {
    // ─────────────────────────────────────────────────────────────────────────
    // Computed Properties
    // ─────────────────────────────────────────────────────────────────────────

    val coordinate: LatLng
        get() = LatLng(latitude, longitude)

    /**
     * Prefers the medium gift-card image, then thumb, then original, and is null only when all
     * three are null.
     */
    val giftCardImageURL: String?
        get() = giftCardMedium ?: giftCardThumb ?: giftCardOriginal

    /**
     * Prefers large, then original, then medium, then thumb.
     */
    val mediaImageURL: String?
        get() = mediumLarge ?: mediumOriginal ?: mediumMedium ?: mediumThumb

    /**
     * Not clamped: 12 current entries against a maximum of 10 gives -2.
     */
    val entriesLeft: Int
        get() = maxEntries - currentEntries

    val startsDate: Date?
        get() = parseISODate(startsAt)

    val expiresDate: Date?
        get() = parseISODate(expiresAt)

    /**
     * Checks if the giveaway has expired.
     */
    val isExpired: Boolean
        get() {
            val expiryDate = expiresDate ?: return true // If we can't parse, treat as expired
            // Counts as expired at the exact expiry instant too, because the comparison is >=.
            return Date() >= expiryDate
        }

    /**
     * Checks if the giveaway has no more entries.
     */
    val isFull: Boolean
        get() = currentEntries >= maxEntries

    /**
     * Returns a formatted time string (e.g., "H -2", "4:05", "55")
     *
     * @param now : The reference date. Defaults to current time.
     */
    fun timeRemaining(now: Date = Date()): String? {
        val expiryDate = expiresDate ?: return null
        // At the exact expiry instant, now is not after the expiry, so this falls through with
        // zero seconds left and returns "00".
        if (now > expiryDate) return "Ended"

        val diffMs = expiryDate.time - now.time
        // Integer division drops partial seconds, so 1999 ms counts as 1 second.
        val totalSeconds = diffMs / 1000

        val days = totalSeconds / 86400
        val hours = (totalSeconds % 86400) / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return when {
            // A day or more left returns null, the same result as an unparseable expiry.
            days >= 1 -> null
            // Shows one more than the whole hours left: 2h 30m 10s (9010 s) gives "H -3", and
            // exactly 1h gives "H -2".
            hours >= 1 -> String.format("H -%d", hours + 1)
            // For example, 245 seconds gives "4:05".
            minutes >= 1 -> String.format("%d:%02d", minutes, seconds)
            else -> String.format("%02d", seconds)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): RensarixGiveawayPin {
            // Handle amount - could be Double or String
            val amount: Float = try {
                // If getDouble throws, the value is read again as a string. A string that does not
                // parse gives 0f, and a missing key makes getString throw out of fromJson.
                json.getDouble("amount").toFloat()
            } catch (e: Exception) {
                json.getString("amount").toFloatOrNull() ?: 0f
            }

            // The id, name, entry counts, latitude and longitude use get* reads that throw when
            // absent. Distance and claim cost default to 0 through opt*.
            return RensarixGiveawayPin(
                id = json.getInt("id"),
                name = json.getString("name"),
                amount = amount,
                giveawayType = json.safeString("giveaway_type"),
                mediumThumb = json.safeString("medium_thumb"),
                mediumMedium = json.safeString("medium_medium"),
                mediumLarge = json.safeString("medium_large"),
                mediumOriginal = json.safeString("medium_original"),
                giftCardThumb = json.safeString("gift_card_thumb"),
                giftCardMedium = json.safeString("gift_card_medium"),
                giftCardOriginal = json.safeString("gift_card_original"),
                startsAt = json.safeStringOrEmpty("starts_at"),
                expiresAt = json.safeStringOrEmpty("expires_at"),
                currentEntries = json.getInt("current_entries"),
                maxEntries = json.getInt("maximum_entries"),
                distanceToClaimInFeet = json.optDouble("distance_to_claim_in_feet", 0.0),
                latitude = json.getDouble("latitude"),
                longitude = json.getDouble("longitude"),
                claimCostInCoins = json.optInt("claim_cost_in_coins", 0),
                description = json.safeStringOrEmpty("description")
            )
        }
    }
}
