/*
 * Maps the JSON of an account link status check to a typed result, nesting a parsed account only
 * when rensarix_user is present and not JSON null.
 */
package com.rensarix.sdk.services

import com.rensarix.sdk.models.RensarixAccount
import com.rensarix.sdk.models.safeString
import org.json.JSONObject

/**
 * Response from account link status check
 */
data class AccountStatusResponse(
    val linked: Boolean,
    val rensarixUser: RensarixAccount?,
    val linkedAt: String?
) {
    companion object {
        /**
         * A missing or non-boolean linked key makes getBoolean throw JSONException.
         */
        fun fromJson(json: JSONObject): AccountStatusResponse {
            return AccountStatusResponse(
                linked = json.getBoolean("linked"),
                rensarixUser = if (json.has("rensarix_user") && !json.isNull("rensarix_user"))
                    RensarixAccount.fromJson(json.getJSONObject("rensarix_user")) else null,
                linkedAt = json.safeString("linked_at")
            )
        }
    }
}
