package com.rensarix.sdk.services

/**
 * Errors thrown by the Rensarix SDK.
 *
 * Each case's [message] is meant for display in a UI. Raw server data for
 * HTTP errors is also available via [HttpError.statusCode] and
 * [HttpError.serverMessage].
 */
sealed class RensarixError(override val message: String) : Exception(message) {

    /** `Rensarix.initialize(token)` has not been called. */
    object NotConfigured : RensarixError(
        "RensarixSDK is not configured. Call Rensarix.initialize(token) first.",
    )

    /** Failed to assemble a valid request URL. */
    object InvalidURL : RensarixError(
        "Something went wrong. Please try again.",
    )

    /** The server returned an error status code. */
    class HttpError(
        val statusCode: Int,
        /** Raw message from the server body. */
        val serverMessage: String,
    ) : RensarixError(
        if (serverMessage.isNotEmpty()) {
            /**
             * A non-empty server message always wins, so the status-code fallbacks below only show
             * when the body carried no message.
             */
            serverMessage
        } else {
            // Codes with no case here, such as 400 or 418, get the generic text, and so does any
            // 5xx outside the range below.
            when (statusCode) {
                401 -> "You need to sign in to do this."
                403 -> "You don't have permission to do this."
                404 -> "This item is no longer available."
                409 -> "You've already claimed this."
                422 -> "This action can't be completed right now."
                429 -> "Too many requests. Please wait a moment."
                in 500..599 -> "Our servers are having trouble. Please try again later."
                else -> "Something went wrong. Please try again."
            }
        },
    ) {
        /** Combined technical detail for logs / debug UI. */
        val technicalDescription: String get() = "HTTP $statusCode: $serverMessage"
    }

    /** The response body could not be parsed into the expected shape. */
    object InvalidResponse : RensarixError(
        "Something went wrong. Please try again.",
    )

    /** The user needs to update the app to continue. */
    class SdkUpdateRequired(val serverMessage: String) : RensarixError(
        serverMessage.ifEmpty { "Please update the app to continue using this feature." },
    )
}
