/*
 * Drives `RensarixAPIClient` against the stub backend that `StubBackendRule` starts before each
 * test with user "user-1". It checks the headers sent, what `clearUser` resets, how HTTP failures
 * map to `RensarixError` types and messages, that location pushes are stored or fail quietly, and
 * the location manager's permission states under Robolectric.
 */
package com.rensarix.sdk.services

import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.RensarixTheme
import com.rensarix.sdk.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class APIClientTest {
    @get:Rule
    val backend = StubBackendRule()

    @Test
    fun configureSendsTokenAndUserAndClearUserResetsUserState() = runBlocking {
        // Re-initialising replaces the key and theme that the rule set.
        Rensarix.initialize("key-2", accountLinkingEnabled = false, theme = RensarixTheme(initialZoom = 12f))
        Rensarix.setUser("user-9")
        RensarixAPIClient.fetchUserClaims()
        // The stub records each request with its headers, so the last entry belongs to the call
        // just made.
        val headers = backend.stub.requests.last().second
        assertEquals("key-2", headers["x-api-key"])
        assertEquals("user-9", headers["x-user-id"])
        assertEquals(12f, Rensarix.theme.initialZoom)
        Rensarix.updateTheme(RensarixTheme())
        // A default theme brings the zoom back to 17.
        assertEquals(17f, Rensarix.theme.initialZoom)

        Rensarix.coinBalance = 5
        Rensarix.linkedAccount = com.rensarix.sdk.models.RensarixAccount("+1555", null, null, null, null)
        // Clearing the user also drops the linked account and the coin balance.
        Rensarix.clearUser()
        assertNull(Rensarix.userId)
        assertNull(Rensarix.linkedAccount)
        assertEquals(0, Rensarix.coinBalance)
        RensarixAPIClient.fetchMapGiveaways(0.0, 0.0, 1.0, 1.0)
        // With no user set, the next request carries no user header at all.
        assertNull(backend.stub.requests.last().second["x-user-id"])
    }

    @Test
    fun serverErrorsBecomeRensarixErrors() = runBlocking {
        val id = backend.stub.addGiveaway(com.rensarix.stub.BackendStub.Giveaway(1, "Coffee", 0.0, 0.0)).id
        RensarixAPIClient.claimGiveaway(id)
        try {
            // The stub refuses a second claim of the same giveaway with 409 and a readable
            // message.
            RensarixAPIClient.claimGiveaway(id)
            fail("a second claim is refused")
        } catch (e: RensarixError.HttpError) {
            assertEquals(409, e.statusCode)
            assertEquals("You've already claimed this giveaway.", e.message)
        }
        val parse = RensarixAPIClient::parseHTTPError
        assertTrue(parse(426, "{}", "/") is RensarixError.SdkUpdateRequired)
        assertEquals("Update now", parse(426, """{"error":"Update now"}""", "/").message)
        // Message objects and plain strings in `errors` are joined with ". ", and the number 3 is
        // skipped.
        assertEquals("A. B", parse(422, """{"errors":[{"message":"A"},"B",3]}""", "/").message)
        // A body that is not JSON falls back to a message chosen by status code. An unknown code
        // such as 418 gets the generic message.
        assertEquals("This item is no longer available.", parse(404, "not json", "/").message)
        assertEquals("Something went wrong. Please try again.", parse(418, "", "/").message)
        // An empty key makes the stub answer 401.
        Rensarix.initialize("")
        try {
            RensarixAPIClient.fetchUserClaims()
            fail("no key is refused")
        } catch (e: RensarixError.HttpError) {
            assertEquals(401, e.statusCode)
        }
    }

    @Test
    fun pushLocationStoresThePositionAndSwallowsFailures() = runBlocking {
        RensarixAPIClient.pushLocation(33.75, -84.39)
        assertEquals(33.75 to -84.39, backend.stub.positions["user-1"])
        // With the stub stopped, the push must return without throwing.
        backend.stub.stop()
        RensarixAPIClient.pushLocation(1.0, 2.0)
    }

    @Test
    fun locationManagerPermissionStates() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        val manager = RensarixLocationManager(app)
        manager.checkAndStartLocationUpdates()
        assertEquals(RensarixLocationManager.LocationAccessState.DENIED, manager.locationAccess.value)
        // Coarse-only permission counts as granted but not precise.
        manager.onPermissionsResult(fineGranted = false, coarseGranted = true)
        assertTrue(manager.permissionGranted.value)
        assertFalse(manager.hasPreciseLocation.value)
        // After fine location is granted, a new check reports precise access.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        manager.checkAndStartLocationUpdates()
        assertTrue(manager.hasPreciseLocation.value)
        manager.stopUpdating()
    }
}
