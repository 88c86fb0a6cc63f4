/*
 * Renders the whole map screen in an activity. Through the activity's map view model, it checks
 * that only items inside the fetched region become pins. It then checks the balance, branding and
 * Center button, that the location banner opens the app's settings, and that the claims and
 * profile sheets open.
 */
package com.rensarix.sdk.ui

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import com.rensarix.sdk.viewmodels.RensarixMapViewModel
import com.rensarix.sdk.waitForText
import com.rensarix.stub.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun fetchesItsRegionAndShowsBalanceBannersAndClaims() {
        backend.stub.addGiveaway(BackendStub.Giveaway(1, "Near", 33.7491, -84.3881))
        // The backend keeps only items within half of each requested delta from the centre. 34.5
        // lies about 0.75 degree north of the others, so Far away is expected to fall outside the
        // region.
        backend.stub.addGiveaway(BackendStub.Giveaway(2, "Far away", 34.5, -84.388))
        backend.stub.addCoinDrop(BackendStub.CoinDrop("d1", 4, 33.7489, -84.3879))
        backend.stub.balances["user-1"] = 12
        rule.setContent { RensarixMapView() }
        // The assertions below rely on this activity-scoped lookup returning the same instance the
        // map view uses.
        val mapVM = ViewModelProvider(rule.activity)[RensarixMapViewModel::class.java]

        rule.waitFor("the region's pins") { mapVM.giveawayPins.value.isNotEmpty() }
        assertEquals(listOf("Near"), mapVM.giveawayPins.value.map { it.name })
        assertEquals(listOf("d1"), mapVM.coinDropPins.value.map { it.id })
        // The backend sends the balance of 12 in the coin config of each map fetch.
        rule.waitForText("12")
        rule.onNodeWithText("Powered by Rensarix").assertExists()
        rule.onNodeWithContentDescription("Center").assertExists()

        // Location is denied here: the banner opens the app's settings.
        rule.onNodeWithText("Location access is off", substring = true).performClick()
        // Robolectric records the intents an app starts, so nextStartedActivity is the one the
        // banner tap fired.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity.application).nextStartedActivity.action)

        rule.onNodeWithText("My claims").performClick()
        rule.waitForText("No claims yet")
        rule.onNodeWithContentDescription("Profile").performClick()
        rule.waitForText("Link your account")
        assertEquals(true, Rensarix.accountLinkingEnabled)
    }
}
