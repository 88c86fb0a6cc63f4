/*
 * Builds a company model from a JSON object. The id, name, description and website are required,
 * while the logo and the nested location are optional.
 */
package com.rensarix.sdk.models

import org.json.JSONObject

/**
 * A company with an optional location record.
 */
data class RensarixCompany(
    val id: String,
    val name: String,
    val description: String,
    val website: String,
    val logoURL: String?,
    val location: RensarixLocation?,
) {
    companion object {
        fun fromJson(json: JSONObject): RensarixCompany {
            // The medium logo is preferred, and the original is used only when the medium one
            // yields null.
            val logo = json.safeString("logo_medium") ?: json.safeString("logo_original")
            return RensarixCompany(
                id = json.getString("id"),
                name = json.getString("name"),
                description = json.getString("description"),
                website = json.getString("website"),
                logoURL = logo,
                location = if (json.has("location") && !json.isNull("location")) {
                    RensarixLocation.fromJson(json.getJSONObject("location"))
                } else null,
            )
        }
    }
}
