/*
 * Turns the JSON body of an account link attempt into a typed result; the optional user and synced
 * claim count become Kotlin null whether their key is missing or holds JSON null.
 */
package com.rensarix.sdk.services

import com.rensarix.sdk.models.RensarixAccount
import org.json.JSONObject

/**
 * Response from account link attempt
 */
data class AccountLinkResponse(
    val linked: Boolean,
    val rensarixUser: RensarixAccount?,
    val claimsSynced: Int?
) {
    companion object {
        /**
         * Throws JSONException when the linked key is absent.
         */
        fun fromJson(json: JSONObject): AccountLinkResponse {
            return AccountLinkResponse(
                linked = json.getBoolean("linked"),
                rensarixUser = if (json.has("rensarix_user") && !json.isNull("rensarix_user"))
                    RensarixAccount.fromJson(json.getJSONObject("rensarix_user")) else null,
                claimsSynced = if (json.has("claims_synced") && !json.isNull("claims_synced"))
                    json.getInt("claims_synced") else null
            )
        }
    }
}
