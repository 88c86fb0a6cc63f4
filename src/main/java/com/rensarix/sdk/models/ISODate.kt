package com.rensarix.sdk.models

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val ISO_DATE = Regex("""(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})""")

/**
 * Parses an ISO 8601 date-time as the server sends it, with or without fractional seconds and
 * with `Z` or an offset, e.g. "2026-05-01T12:30:00Z" or "2026-05-01T14:30:00.123456+02:00".
 * Fractions are cut to milliseconds. Returns null when the text does not parse.
 */
internal fun parseISODate(value: String): Date? {
    val match = ISO_DATE.matchEntire(value.trim()) ?: return null
    val (dateTime, fraction, zone) = match.destructured
    val millis = (fraction + "000").take(3)
    val offset = if (zone == "Z") "+0000" else zone.replace(":", "")
    return try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            .apply { isLenient = false }
            .parse("$dateTime.$millis$offset")
    } catch (_: ParseException) {
        null
    }
}
