/*
 * Builds a typed successful-claim result from JSON, handing the required giveaway_claim object to
 * RensarixClaim.fromJson.
 */
package com.rensarix.sdk.services

import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.safeString
import org.json.JSONObject

/**
 * Response model for a successful claim
 */
data class ClaimResponse(
    val giveawayClaim: RensarixClaim,
    val nextAvailableClaim: String?,
    val coinBalance: Int?
) {
    companion object {
        /**
         * getJSONObject throws if giveaway_claim is missing; coin_balance becomes null when absent
         * or JSON null, else getInt reads it and also accepts a numeric string.
         */
        fun fromJson(json: JSONObject): ClaimResponse {
            return ClaimResponse(
                giveawayClaim = RensarixClaim.fromJson(json.getJSONObject("giveaway_claim")),
                nextAvailableClaim = json.safeString("next_available_claim"),
                coinBalance = if (json.has("coin_balance") && !json.isNull("coin_balance"))
                    json.getInt("coin_balance") else null
            )
        }
    }
}
