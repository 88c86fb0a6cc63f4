/*
 * Wraps the pending claim id read from a JSON object.
 */
package com.rensarix.sdk.services

import org.json.JSONObject

data class PendingClaimResponse(
    val pendingClaimId: Int,
) {
    companion object {
        /**
         * Throws JSONException if pending_claim_id is missing or cannot be read as an integer.
         */
        fun fromJson(json: JSONObject): PendingClaimResponse {
            return PendingClaimResponse(
                pendingClaimId = json.getInt("pending_claim_id"),
            )
        }
    }
}
