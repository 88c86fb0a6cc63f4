/*
 * Holds a phone number plus optional name, username and avatar fields read from JSON. fromJson
 * throws JSONException when "phone_number" is absent, while the other keys become null when
 * missing, JSON null, empty or "null".
 */
package com.rensarix.sdk.models

import org.json.JSONObject

data class RensarixAccount(
    val phoneNumber: String,
    val firstName: String?,
    val lastName: String?,
    val username: String?,
    val avatarURL: String?
) {
    val fullName: String?
        get() {
            val parts = listOfNotNull(
                firstName?.takeIf { it.isNotEmpty() },
                lastName?.takeIf { it.isNotEmpty() }
            )
            // Empty names are dropped before joining, so first "x" with last "" gives "x", and
            // when both are null or empty the result is null rather than "".
            return parts.takeIf { it.isNotEmpty() }?.joinToString(separator = " ")
        }

    companion object {
        fun fromJson(json: JSONObject): RensarixAccount = RensarixAccount(
            phoneNumber = json.getString("phone_number"),
            firstName   = json.safeString("first_name"),
            lastName    = json.safeString("last_name"),
            username    = json.safeString("username"),
            avatarURL   = json.safeString("avatar_url")
        )
    }
}
