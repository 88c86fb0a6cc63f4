package com.rensarix.sdk.models

import org.json.JSONObject

/**
 * Rensarix Level Reward model
 *
 * @param name : The name of the level
 * @param requiredPoints : The number of points required to reach the level
 * @param hexColor : The color of the level
 */
data class RensarixLevel(
    val name: String,
    val requiredPoints: Int,
    val hexColor: String
) {
    companion object {
        /**
         * Only name is required; a missing required_points becomes 0 and a missing hex_color an
         * empty string.
         */
        fun fromJson(json: JSONObject): RensarixLevel {
            return RensarixLevel(
                name = json.getString("name"),
                requiredPoints = json.optInt("required_points", 0),
                hexColor = json.safeStringOrEmpty("hex_color")
            )
        }
    }
}
