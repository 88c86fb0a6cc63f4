/*
 * Wraps the otp_sent flag read from a JSON object.
 */
package com.rensarix.sdk.services

import org.json.JSONObject

data class SendOTPResponse(
    val otpSent: Boolean,
) {
    companion object {
        /**
         * Throws JSONException if otp_sent is missing or cannot be read as a boolean.
         */
        fun fromJson(json: JSONObject): SendOTPResponse {
            return SendOTPResponse(
                otpSent = json.getBoolean("otp_sent"),
            )
        }
    }
}
