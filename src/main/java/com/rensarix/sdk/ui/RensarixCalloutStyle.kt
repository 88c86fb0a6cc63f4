package com.rensarix.sdk.ui

/** Visual style of the callout. */
public enum class RensarixCalloutStyle {
    /** Shown inline. */
    INLINE,
    /** Shown as a sheet. */
    SHEET
}
