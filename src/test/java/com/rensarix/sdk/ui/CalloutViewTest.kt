/*
 * Checks the giveaway callout against the in-memory backend. One giveaway is seeded and fetched
 * through the map view model so that a pin exists, and the callout is rendered for that pin.
 * Selecting the pin starts a detail fetch, and the test waits for it before asserting the name,
 * amount, entries left, countdown and claim button. Tapping Details must then show the rules and a
 * removal line.
 */
package com.rensarix.sdk.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import com.rensarix.sdk.viewmodels.RensarixMapViewModel
import com.rensarix.sdk.waitForText
import com.rensarix.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CalloutViewTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsThePinAndItsDetailOnceSelected() {
        // 9,000,000 ms is 2 h 30 min, so once a few seconds pass the countdown is expected to read
        // 2 hr, 29 min. A maximum of 10 entries minus 3 current entries gives the 7 entries left.
        backend.stub.addGiveaway(BackendStub.Giveaway(
            5, "Big Gift", 33.749, -84.388, amount = 25.0, description = "A fine gift", rules = "One per person",
            currentEntries = 3, maxEntries = 10, expiresAt = Date(System.currentTimeMillis() + 9_000_000),
        ))
        val mapVM = RensarixMapViewModel()
        runBlocking { mapVM.fetchGiveaways() }
        val pin = mapVM.pins.value.single()
        rule.setContent { RensarixCalloutView(pin = pin, userLocation = null, mapVM = mapVM) }
        // Selection comes after setContent, so the callout first composes without a detail. The
        // wait below covers the asynchronous detail fetch that follows.
        mapVM.selectPin(pin)
        rule.waitFor("the detail") { mapVM.selectedGiveaway.value != null }

        rule.onNodeWithText("Big Gift").assertExists()
        rule.onNodeWithText("$25").assertExists()
        rule.onNodeWithText("7 entries left").assertExists()
        rule.waitForText("2 hr, 29 min")
        rule.onNodeWithText("Claim").assertExists()

        rule.onNodeWithContentDescription("Details").performClick()
        rule.waitForText("One per person")
        rule.onNodeWithText("Rules").assertExists()
        rule.onNodeWithText("Removal: ", substring = true).assertExists()
    }
}
