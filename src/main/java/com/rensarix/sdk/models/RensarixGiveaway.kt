/*
 * Builds a giveaway from a JSON object and derives display and state values from its stored
 * fields. fromJson maps snake_case keys onto the constructor, reading required keys with getInt or
 * getString and giving optional ones defaults. Each computed property is re-evaluated on every
 * access, so isExpired and timeRemaining parse expiresAt again each time rather than caching a
 * Date.
 */
package com.rensarix.sdk.models

import java.util.Date
import org.json.JSONObject

/** A giveaway with its media, entry counts, location and claim cost. */
data class RensarixGiveaway(
    val id:                    Int,
    val name:                  String,
    val description:           String,
    val amount:                Float,
    val mediaType:             String? = null,
    val giveawayType:          String? = null,
    val condition:             GiveawayCondition = GiveawayCondition.CLAIM,
    // Medium images
    val mediumThumb:           String? = null,
    val mediumMedium:          String? = null,
    val mediumLarge:           String? = null,
    val mediumOriginal:        String? = null,
    // Gift card images
    val giftCardThumb:         String? = null,
    val giftCardMedium:        String? = null,
    val giftCardOriginal:      String? = null,
    // Dates
    val startsAt:              String,
    val expiresAt:             String,
    // Entry tracking
    val currentEntries:        Int,
    val maxEntries:            Int,
    // Geo
    val location:              RensarixLocation? = null,
    val distanceToClaimInFeet: Double,
    // Coins
    val claimCostInCoins:      Int = 0,
    // Rules text
    val rules:                 String = ""
) {
    // ── Computed properties ──────────────────────────────────────────────────

    /** Gift card image, preferring the medium size, then thumb, then original. */
    val giftCardImageURL: String?
        get() = giftCardMedium ?: giftCardThumb ?: giftCardOriginal

    /** Media image, preferring the large size, then original, medium and thumb. */
    val mediaImageURL: String?
        get() = mediumLarge ?: mediumOriginal ?: mediumMedium ?: mediumThumb

    /**
     * Not clamped, so it goes negative when currentEntries exceeds maxEntries: 12 entries against
     * a maximum of 10 gives -2.
     */
    val entriesLeft: Int get() = maxEntries - currentEntries

    val isExpired: Boolean get() {
        // An expiry string that parseISODate cannot read counts as expired here, while
        // timeRemaining returns null for the same input.
        val date = expiresDate ?: return true
        // The exact expiry instant already counts as expired, but timeRemaining uses a strict
        // comparison and returns "00" at that instant.
        return Date() >= date
    }

    /**
     * With maxEntries of 0 this is true even when there are no entries.
     */
    val isFull: Boolean get() = currentEntries >= maxEntries

    /**
     * Exact, case-sensitive match, so "Video" is not treated as video.
     */
    val isVideo: Boolean get() = mediaType == "video"

    /**
     * This when is used as an expression with no else branch, so adding a GiveawayCondition
     * constant stops compilation until it is handled here.
     */
    val isClaimable: Boolean get() = when (condition) {
        GiveawayCondition.CLAIM,
        GiveawayCondition.CLAIM_WITH_REACTION -> true
        GiveawayCondition.UNKNOWN             -> false
    }

    /**
     * Null when parseISODate cannot read expiresAt. Both isExpired and timeRemaining depend on
     * this.
     */
    val expiresDate: Date? get() = parseISODate(expiresAt)

    /**
     * Returns a formatted time remaining string, or null if expired, if the
     * expiry date can't be parsed, or if a day or more remains.
     * e.g. "H -2", "45:32", "12"
     */
    fun timeRemaining(now: Date = Date()): String? {
        val expires = expiresDate ?: return null
        if (now > expires) return null

        // Milliseconds. The integer divisions below truncate, so partial seconds are dropped.
        val diff    = expires.time - now.time
        val total   = diff / 1000
        // Each unit takes only its remainder within the next larger unit. For 5,432 seconds: days
        // 0, hours 1, minutes 30, seconds 32.
        val days    = total / 86400
        val hours   = (total % 86400) / 3600
        val minutes = (total % 3600) / 60
        val seconds = total % 60

        return when {
            days    >= 1 -> null
            // Shows one more than the whole hours, so 1 h 30 m 32 s becomes "H -2" and anything
            // under two hours also reads "H -2".
            hours   >= 1 -> "H -%d".format(hours + 1)
            // Reached only when under an hour remains. For example, 2,732 seconds gives "45:32".
            minutes >= 1 -> "%d:%02d".format(minutes, seconds)
            else         -> "%02d".format(seconds)
        }
    }

    companion object {
        /**
         * getInt and getString throw JSONException when id, name, starts_at, expires_at,
         * current_entries or maximum_entries is missing. A missing condition is treated as
         * "claim".
         */
        fun fromJson(json: JSONObject) = RensarixGiveaway(
            id                    = json.getInt("id"),
            name                  = json.getString("name"),
            description           = json.safeStringOrEmpty("description"),
            // The amount may come as a number or as a numeric string.
            amount                = try { json.getDouble("amount").toFloat() }
                                    catch (_: Exception) { json.getString("amount").toFloatOrNull() ?: 0f },
            mediaType             = json.safeString("type"),
            giveawayType          = json.safeString("giveaway_type"),
            condition             = GiveawayCondition.fromString(json.optString("condition", "claim")),
            mediumThumb           = json.safeString("medium_thumb"),
            mediumMedium          = json.safeString("medium_medium"),
            mediumLarge           = json.safeString("medium_large"),
            mediumOriginal        = json.safeString("medium_original"),
            giftCardThumb         = json.safeString("gift_card_thumb"),
            giftCardMedium        = json.safeString("gift_card_medium"),
            giftCardOriginal      = json.safeString("gift_card_original"),
            startsAt              = json.getString("starts_at"),
            expiresAt             = json.getString("expires_at"),
            currentEntries        = json.getInt("current_entries"),
            maxEntries            = json.getInt("maximum_entries"),
            location              = if (json.has("location") && !json.isNull("location"))
                                        RensarixLocation.fromJson(json.getJSONObject("location"))
                                    else null,
            distanceToClaimInFeet = json.optDouble("distance_to_claim_in_feet", 0.0),
            claimCostInCoins      = json.optInt("claim_cost_in_coins", 0),
            rules                 = json.safeStringOrEmpty("rules")
        )
    }
}
