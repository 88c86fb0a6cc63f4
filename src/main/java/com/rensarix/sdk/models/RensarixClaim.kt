/*
 * Builds a claim from a JSON object and derives its usability, expiry and display strings.
 * fromJson reads required keys with getString, which throws when a key is missing. Optional keys
 * go through safeString or has/isNull checks, so nested giveaway, company and gift card objects
 * are built only when present. The computed properties re-parse the stored date strings on every
 * access, so a date that parseISODate cannot read counts as not expired and formats to null.
 * canUse builds on isExpired.
 */
package com.rensarix.sdk.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

data class RensarixClaim(
    val id: String,
    val name: String,
    val description: String,
    val amount: Float,
    val createdAt: String,
    val expirationDate: String?,
    var used: Boolean?,
    val usedDate: String?,
    val claimType: String,
    val imageURL: String?,
    val giftCardImageURL: String?,
    var qr: String?,
    val giveaway: RensarixGiveaway?,
    val company: RensarixCompany?,
    val giftCard: RensarixGiftCard?
) {
    companion object {
        fun fromJson(json: JSONObject): RensarixClaim {
            // Read amount as a number, falling back to parsing it as a string
            val amount: Float = try {
                json.getDouble("amount").toFloat()
            } catch (_: Exception) {
                // A missing key makes this getString throw too, so fromJson fails, while a
                // non-numeric string becomes 0f.
                json.getString("amount").toFloatOrNull() ?: 0f
            }

            return RensarixClaim(
                id = json.getString("id"),
                name = json.getString("name"),
                description = json.getString("description"),
                amount = amount,
                createdAt = json.getString("created_at"),
                expirationDate = json.safeString("expiration_date"),
                used = if (json.has("used") && !json.isNull("used")) json.getBoolean("used") else null,
                usedDate = json.safeString("used_date"),
                claimType = json.getString("giveaway_claim_type"),
                imageURL = json.safeString("medium_medium"),
                giftCardImageURL = json.safeString("gift_card_medium"),
                qr = json.safeString("qr"),
                giveaway = if (json.has("giveaway") && !json.isNull("giveaway"))
                    RensarixGiveaway.fromJson(json.getJSONObject("giveaway")) else null,
                company = if (json.has("company") && !json.isNull("company"))
                    RensarixCompany.fromJson(json.getJSONObject("company")) else null,
                giftCard = if (json.has("giveaway_gift_card") && !json.isNull("giveaway_gift_card"))
                    RensarixGiftCard.fromJson(json.getJSONObject("giveaway_gift_card")) else null
            )
        }
    }

    // ── Computed properties ──

    val canUse: Boolean
        get() {
            // Only an explicit true blocks use; null falls through to the expiry check.
            if (used == true) return false
            return !isExpired
        }

    val isExpired: Boolean
        get() {
            val expDate = expirationDate ?: return false
            val date = parseISODate(expDate) ?: return false
            // An expiry equal to the current instant already counts as expired.
            return date <= Date()
        }

    val bestQR: String?
        get() = giftCard?.qr ?: qr

    val expirationDateFormatted: String?
        get() {
            val expDate = expirationDate ?: return null
            val date = parseISODate(expDate) ?: return null
            // Full month name in the device locale with a two-digit day, e.g. "March 05".
            val formatter = SimpleDateFormat("MMMM dd", Locale.getDefault())
            return formatter.format(date)
        }

    val usedDateFormatted: String?
        get() {
            val uDate = usedDate ?: return null
            val date = parseISODate(uDate) ?: return null
            // Twelve-hour clock with an AM/PM marker, e.g. "Mar 5 at 02:30 PM".
            val formatter = SimpleDateFormat("MMM d 'at' hh:mm a", Locale.getDefault())
            return formatter.format(date)
        }

    val expiresDate: Date?
        get() = expirationDate?.let { parseISODate(it) }
}
