/*
 * Checks how the models read server date strings and turn them into expiry and countdown results.
 * Each case builds a model from a JSON string with `fromJson`. Times are given as offsets from a
 * fixed `now`, so the results do not depend on the clock.
 */
package com.rensarix.sdk.models

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/** Expiry and countdown rules of the models, from server JSON through their own fromJson. */
class ModelDatesTest {
    private val now = Date(1_780_000_000_000) // 2026-05-28T20:26:40Z

    /**
     * Only `expires_at` varies. `amount` is a string here but a number for the pin, so both forms
     * are parsed.
     */
    private fun giveaway(expiresAt: String) = RensarixGiveaway.fromJson(JSONObject(
        """{"id":1,"name":"Gift","amount":"5","starts_at":"2026-05-01T00:00:00Z","expires_at":"$expiresAt",
           "current_entries":3,"maximum_entries":10}"""))

    private fun pin(expiresAt: String) = RensarixGiveawayPin.fromJson(JSONObject(
        """{"id":1,"name":"Gift","amount":5,"starts_at":"2026-05-01T00:00:00Z","expires_at":"$expiresAt",
           "current_entries":3,"maximum_entries":10,"latitude":1,"longitude":2}"""))

    /**
     * A null expiration is written as JSON null, not as a quoted string.
     */
    private fun claim(expiration: String?, used: Boolean?) = RensarixClaim.fromJson(JSONObject(
        """{"id":"7","name":"Gift","description":"","amount":5,"created_at":"2026-05-01T00:00:00Z",
           "expiration_date":${expiration?.let { "\"$it\"" } ?: "null"},"used":$used,"giveaway_claim_type":"gift_card"}"""))

    @Test
    fun isoDatesParseWithFractionsAndOffsets() {
        assertEquals(now, giveaway("2026-05-28T20:26:40Z").expiresDate)
        // Microseconds beyond the millisecond are dropped, and a +02:00 offset lands on the same
        // instant.
        assertEquals(now, giveaway("2026-05-28T20:26:40.000123Z").expiresDate)
        assertEquals(now, giveaway("2026-05-28T22:26:40+02:00").expiresDate)
        // A fraction of .25 gives 250 ms, and a "-00:00" offset is read as UTC.
        assertEquals(Date(now.time + 250), pin("2026-05-28T20:26:40.25-00:00").expiresDate)
        // A non-ISO date gives null rather than throwing.
        assertNull(giveaway("28/05/2026").expiresDate)
    }

    @Test
    fun giveawayExpiryAndCountdown() {
        assertFalse(giveaway("2999-01-01T00:00:00Z").isExpired)
        assertTrue(giveaway("2020-01-01T00:00:00Z").isExpired)
        // A giveaway whose expiry cannot be read is treated as expired; claims below take the
        // opposite rule.
        assertTrue("unparseable counts as expired", giveaway("soon").isExpired)
        val g = giveaway("2026-05-28T20:26:40Z")
        // With 90 minutes (5,400,000 ms) left, the expected text is "H -2".
        assertEquals("H -2", g.timeRemaining(Date(now.time - 5_400_000)))
        // 125 s left gives minutes:seconds, "2:05". Under a minute, as in 9 s, gives two-digit
        // seconds, "09".
        assertEquals("2:05", g.timeRemaining(Date(now.time - 125_000)))
        assertEquals("09", g.timeRemaining(Date(now.time - 9_000)))
        // From a full day left and after expiry, a giveaway returns null, while a pin past expiry
        // returns "Ended".
        assertNull("a day or more left", g.timeRemaining(Date(now.time - 86_400_000)))
        assertNull(g.timeRemaining(Date(now.time + 1)))
        assertEquals("Ended", pin("2026-05-28T20:26:40Z").timeRemaining(Date(now.time + 1)))
    }

    @Test
    fun coinDropExpiryAndCountdown() {
        val drop = { expires: String -> RensarixCoinDrop.fromJson(JSONObject(
            """{"id":"d1","amount":3,"dropped_at":"2026-05-28T20:00:00Z","expires_at":"$expires","latitude":1,"longitude":2}""")) }
        val d = drop("2026-05-28T20:26:40Z")
        // 123.9 s left gives "2:03", so partial seconds are dropped, not rounded.
        assertEquals("2:03", d.timeRemaining(Date(now.time - 123_900)))
        assertEquals("05", d.timeRemaining(Date(now.time - 5_000)))
        assertEquals("Ended", d.timeRemaining(Date(now.time + 1)))
        assertTrue(d.isExpired)
        assertTrue(drop("never").isExpired)
        assertFalse(drop("2999-01-01T00:00:00Z").isExpired)
    }

    @Test
    fun claimStatus() {
        assertTrue(claim("2999-01-01T00:00:00Z", false).canUse)
        // A missing expiration and a missing `used` flag still allow use.
        assertTrue(claim(null, null).canUse)
        assertFalse(claim(null, true).canUse)
        val expired = claim("2020-01-01T00:00:00.5Z", false)
        assertTrue(expired.isExpired)
        assertFalse(expired.canUse)
        // An unreadable claim expiration never expires, unlike a giveaway's.
        assertFalse("unparseable never expires", claim("later", false).isExpired)
    }
}
