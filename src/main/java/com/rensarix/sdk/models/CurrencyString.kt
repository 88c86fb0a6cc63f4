// Java callers reach this as RensarixClaimKt.getToCurrencyString(amount).
@file:JvmName("RensarixClaimKt")

package com.rensarix.sdk.models

/**
 * Whole amounts print without decimals, so 12.0 gives "12" while 12.5 gives "12.50", using the
 * default locale's separators.
 */
val Float.toCurrencyString: String
    get() {
        return if (this == kotlin.math.floor(this.toDouble()).toFloat()) {
            String.format("%.0f", this)
        } else {
            String.format("%.2f", this)
        }
    }
