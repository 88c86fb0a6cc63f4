/*
 * Builds a giveaway detail result from a JSON payload. The nested giveaway object is decoded once
 * into the giveaway model and read again for claim status, while the coin balance comes from the
 * top level.
 */
package com.rensarix.sdk.services

import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.models.safeString
import org.json.JSONObject

data class GiveawayDetailResponse(
    val giveaway: GiveawayDetail,
    val coinBalance: Int,
) {
    data class GiveawayDetail(
        val data: RensarixGiveaway,
        val canClaim: Boolean,
        val didClaimed: Boolean,
        val cannotClaimReason: String?,
        val cannotClaimMessage: String? = null,
    )

    companion object {
        fun fromJson(json: JSONObject): GiveawayDetailResponse {
            // Only the giveaway object is required. A missing can_claim or did_claimed reads as
            // false, so such a giveaway shows as neither claimable nor claimed, and a missing
            // coin_balance reads as 0.
            val giveawayJson = json.getJSONObject("giveaway")
            return GiveawayDetailResponse(
                giveaway = GiveawayDetail(
                    data = RensarixGiveaway.fromJson(giveawayJson),
                    canClaim = giveawayJson.optBoolean("can_claim", false),
                    didClaimed = giveawayJson.optBoolean("did_claimed", false),
                    cannotClaimReason = giveawayJson.safeString("cannot_claim_reason"),
                    cannotClaimMessage = giveawayJson.safeString("cannot_claim_message"),
                ),
                coinBalance = json.optInt("coin_balance", 0),
            )
        }
    }
}
