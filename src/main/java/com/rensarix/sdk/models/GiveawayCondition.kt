/*
 * Maps raw strings to entries by exact, case-sensitive match; anything else becomes UNKNOWN.
 */
package com.rensarix.sdk.models

enum class GiveawayCondition(val value: String) {
    CLAIM("claim"),
    CLAIM_WITH_REACTION("claim_with_reaction"),
    UNKNOWN("unknown");

    companion object {
        fun fromString(raw: String): GiveawayCondition =
            entries.find { it.value == raw } ?: UNKNOWN
    }
}
