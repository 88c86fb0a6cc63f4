/*
 * Holds a country's two-letter id, name and dial code, and derives a flag emoji and two display
 * labels from them. The flag is rebuilt from the id on each access, and both labels build on it,
 * so a wrong id gives a wrong flag even when the dial code is right. The companion keeps a fixed
 * list of entries, and the region lookup searches only that list.
 */
package com.rensarix.sdk.models

import java.util.Locale

data class CountryDialCode(
    val id: String,   // ISO 3166-1 alpha-2 e.g. "NG"
    val name: String,
    val dialCode: String  // e.g. "+234"
) {

    /**
     * Each letter of the uppercased id is shifted into the Unicode regional-indicator block, and a
     * pair of those symbols renders as a flag where the font supports it; only A–Z land inside
     * that 26-symbol block.
     */
    val flag: String get() {
        // Offsetting by 'A' makes base plus a letter's code hit that letter's indicator. For
        // example 'N' (78) gives 0x1F1E6 + 13 = 0x1F1F3 and 'G' gives 0x1F1EC, so "NG" becomes two
        // symbols.
        val base = 0x1F1E6 - 'A'.code
        // These code points lie above the Basic Multilingual Plane, so toChars returns a surrogate
        // pair and a two-letter id yields a four-char UTF-16 string.
        return id.uppercase().map { String(Character.toChars(base + it.code)) }.joinToString("")
    }

    /**
     * The flag, a space, then the dial code, e.g. NG's flag then "+234"; fullLabel puts the name
     * before the code in parentheses.
     */
    val label: String get() = "$flag $dialCode"

    val fullLabel: String get() = "$flag $name ($dialCode)"

    companion object {
        /**
         * Dial codes are not unique here, since Canada and the United States both use "+1", so a
         * search by dial code alone returns whichever of them comes first in this list; each id
         * appears only once, so lookups by id have a single match.
         */
        val all: List<CountryDialCode> = listOf(
            CountryDialCode(id = "AF", name = "Afghanistan", dialCode = "+93"),
            CountryDialCode(id = "AL", name = "Albania", dialCode = "+355"),
            CountryDialCode(id = "DZ", name = "Algeria", dialCode = "+213"),
            CountryDialCode(id = "AR", name = "Argentina", dialCode = "+54"),
            CountryDialCode(id = "AU", name = "Australia", dialCode = "+61"),
            CountryDialCode(id = "AT", name = "Austria", dialCode = "+43"),
            CountryDialCode(id = "BE", name = "Belgium", dialCode = "+32"),
            CountryDialCode(id = "BR", name = "Brazil", dialCode = "+55"),
            CountryDialCode(id = "BG", name = "Bulgaria", dialCode = "+359"),
            CountryDialCode(id = "CA", name = "Canada", dialCode = "+1"),
            CountryDialCode(id = "CL", name = "Chile", dialCode = "+56"),
            CountryDialCode(id = "CN", name = "China", dialCode = "+86"),
            CountryDialCode(id = "CO", name = "Colombia", dialCode = "+57"),
            CountryDialCode(id = "HR", name = "Croatia", dialCode = "+385"),
            CountryDialCode(id = "CZ", name = "Czech Republic", dialCode = "+420"),
            CountryDialCode(id = "DK", name = "Denmark", dialCode = "+45"),
            CountryDialCode(id = "EG", name = "Egypt", dialCode = "+20"),
            CountryDialCode(id = "FI", name = "Finland", dialCode = "+358"),
            CountryDialCode(id = "FR", name = "France", dialCode = "+33"),
            CountryDialCode(id = "DE", name = "Germany", dialCode = "+49"),
            CountryDialCode(id = "GR", name = "Greece", dialCode = "+30"),
            CountryDialCode(id = "HK", name = "Hong Kong", dialCode = "+852"),
            CountryDialCode(id = "HU", name = "Hungary", dialCode = "+36"),
            CountryDialCode(id = "IN", name = "India", dialCode = "+91"),
            CountryDialCode(id = "ID", name = "Indonesia", dialCode = "+62"),
            CountryDialCode(id = "IE", name = "Ireland", dialCode = "+353"),
            CountryDialCode(id = "IL", name = "Israel", dialCode = "+972"),
            CountryDialCode(id = "IT", name = "Italy", dialCode = "+39"),
            CountryDialCode(id = "JP", name = "Japan", dialCode = "+81"),
            CountryDialCode(id = "KR", name = "South Korea", dialCode = "+82"),
            CountryDialCode(id = "MY", name = "Malaysia", dialCode = "+60"),
            CountryDialCode(id = "MX", name = "Mexico", dialCode = "+52"),
            CountryDialCode(id = "MA", name = "Morocco", dialCode = "+212"),
            CountryDialCode(id = "NL", name = "Netherlands", dialCode = "+31"),
            CountryDialCode(id = "NZ", name = "New Zealand", dialCode = "+64"),
            CountryDialCode(id = "NG", name = "Nigeria", dialCode = "+234"),
            CountryDialCode(id = "NO", name = "Norway", dialCode = "+47"),
            CountryDialCode(id = "PK", name = "Pakistan", dialCode = "+92"),
            CountryDialCode(id = "PE", name = "Peru", dialCode = "+51"),
            CountryDialCode(id = "PH", name = "Philippines", dialCode = "+63"),
            CountryDialCode(id = "PL", name = "Poland", dialCode = "+48"),
            CountryDialCode(id = "PT", name = "Portugal", dialCode = "+351"),
            CountryDialCode(id = "RO", name = "Romania", dialCode = "+40"),
            CountryDialCode(id = "RU", name = "Russia", dialCode = "+7"),
            CountryDialCode(id = "SA", name = "Saudi Arabia", dialCode = "+966"),
            CountryDialCode(id = "SG", name = "Singapore", dialCode = "+65"),
            CountryDialCode(id = "ZA", name = "South Africa", dialCode = "+27"),
            CountryDialCode(id = "ES", name = "Spain", dialCode = "+34"),
            CountryDialCode(id = "SE", name = "Sweden", dialCode = "+46"),
            CountryDialCode(id = "CH", name = "Switzerland", dialCode = "+41"),
            CountryDialCode(id = "TW", name = "Taiwan", dialCode = "+886"),
            CountryDialCode(id = "TH", name = "Thailand", dialCode = "+66"),
            CountryDialCode(id = "TR", name = "Turkey", dialCode = "+90"),
            CountryDialCode(id = "UA", name = "Ukraine", dialCode = "+380"),
            CountryDialCode(id = "AE", name = "United Arab Emirates", dialCode = "+971"),
            CountryDialCode(id = "GB", name = "United Kingdom", dialCode = "+44"),
            CountryDialCode(id = "US", name = "United States", dialCode = "+1"),
            CountryDialCode(id = "VN", name = "Vietnam", dialCode = "+84"),
        )

        /** Detects the dial code matching the user's device region. Falls back to US. */
        val detected: CountryDialCode get() {
            // The region can be an empty string when the locale has none, which matches no id and
            // falls through to the US entry.
            val regionCode = Locale.getDefault().country   // e.g. "GB", "US"
            // The match is exact and case-sensitive against the uppercase ids. first would throw
            // NoSuchElementException only if no "US" entry existed, and the list above has one.
            return all.find { it.id == regionCode } ?: all.first { it.id == "US" }
        }
    }
}
