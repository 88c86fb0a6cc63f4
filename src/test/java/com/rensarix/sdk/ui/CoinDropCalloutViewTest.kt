/*
 * Renders two coin drop callouts in one column. One has no distance limit and no user location;
 * the other has a 100 ft limit and a user placed far away. The test checks the amount, countdown,
 * distance hint and disabled button. It then claims the near drop, which must leave the map view
 * model's list and credit 7 coins both in Rensarix and on the backend.
 */
package com.rensarix.sdk.ui

import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import com.rensarix.sdk.viewmodels.RensarixMapViewModel
import com.rensarix.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CoinDropCalloutViewTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun claimInRangeAddsToTheBalanceAndOutOfRangeIsOff() {
        backend.stub.addCoinDrop(BackendStub.CoinDrop("near", 7, 33.749, -84.388))
        // 7,200,000 ms is 120 minutes, so a few seconds later the timer reads about 119:59, which
        // the prefix 119:5 matches.
        backend.stub.addCoinDrop(BackendStub.CoinDrop("far", 3, 33.7485, -84.3885, expiresAt = Date(System.currentTimeMillis() + 7_200_000), distanceToClaimInFeet = 100.0))
        val mapVM = RensarixMapViewModel()
        runBlocking { mapVM.fetchGiveaways() }
        val (near, far) = listOf("near", "far").map { id -> mapVM.coinDrops.value.single { it.id == id } }
        // This point is 0.051 degree of latitude north of the drop, over 5 km away, so it is far
        // outside 100 ft.
        val away = Location("test").apply { latitude = 33.8; longitude = -84.388 }
        rule.setContent {
            Column {
                RensarixCoinDropCalloutView(near, userLocation = null, mapVM = mapVM, onDismiss = {})
                RensarixCoinDropCalloutView(far, userLocation = away, mapVM = mapVM, onDismiss = {})
            }
        }
        rule.onNodeWithText("7").assertExists()
        rule.onAllNodesWithText("Ends in: ", substring = true)[0].assertExists()
        // Two hours left count as 119 minutes, not as the minutes past the hour.
        rule.onNodeWithText("Ends in: 119:5", substring = true).assertExists()
        rule.onNodeWithText("You must be within 100ft to claim").assertExists()
        // The column renders near first, so index 1 is the far callout's button.
        rule.onAllNodesWithText("Claim")[1].assertIsNotEnabled()

        rule.onAllNodesWithText("Claim")[0].performClick()
        rule.waitFor("the drop leaves the map") { mapVM.coinDrops.value.none { it.id == "near" } }
        // The backend adds the drop's 7 coins to a starting balance of 0 and removes the drop,
        // leaving only far.
        assertEquals(7, Rensarix.coinBalance)
        assertEquals(7, backend.stub.balances["user-1"])
        assertEquals(setOf("far"), backend.stub.coinDrops.keys)
    }
}
