/*
 * Parses one page of a claims listing from a JSON object into the decoded claims plus the page
 * position; every key it reads is required.
 */
package com.rensarix.sdk.services

import com.rensarix.sdk.models.RensarixClaim
import org.json.JSONObject

data class ClaimsListResponse(
    val claims: List<RensarixClaim>,
    val currentPage: Int,
    val totalPages: Int,
) {
    companion object {
        fun fromJson(json: JSONObject): ClaimsListResponse {
            // getJSONArray and getInt throw JSONException when a key is absent or mistyped, so a
            // malformed page fails as a whole.
            val arr = json.getJSONArray("giveaway_claims")
            return ClaimsListResponse(
                claims = (0 until arr.length()).map { RensarixClaim.fromJson(arr.getJSONObject(it)) },
                currentPage = json.getInt("current_page"),
                totalPages = json.getInt("total_pages"),
            )
        }
    }
}
