/*
 * Builds a gift card from a JSON object, with the id, name and description required. The pin and
 * QR code are read leniently.
 */
package com.rensarix.sdk.models

import org.json.JSONObject

/**
 * A gift card with an optional PIN (empty when absent) and QR code.
 */
data class RensarixGiftCard(
    val id: Int,
    val name: String,
    val description: String,
    val pin: String,
    val qr: String?,
) {
    /**
     * The pin is typed non-null and stored as empty when absent, so presence is tested by
     * emptiness rather than by a null check.
     */
    val hasPin: Boolean get() = pin.isNotEmpty()

    companion object {
        fun fromJson(json: JSONObject): RensarixGiftCard {
            return RensarixGiftCard(
                id = json.getInt("id"),
                name = json.getString("name"),
                description = json.getString("description"),
                pin = json.safeStringOrEmpty("pin"),
                qr = json.safeString("qr"),
            )
        }
    }
}
