package com.rensarix.sdk.models

import org.json.JSONObject

/**
 * Returns the JSON string value for [key], or null if absent, explicitly null, empty,
 * or the literal "null".
 */
internal fun JSONObject.safeString(key: String): String? {
    // Covers both a missing key and an explicit JSON null.
    if (isNull(key)) return null
    val v = optString(key, "")
    // The literal string "null" is also treated as absent.
    return if (v == "null" || v.isEmpty()) null else v
}

internal fun JSONObject.safeStringOrEmpty(key: String): String =
    safeString(key) ?: ""
