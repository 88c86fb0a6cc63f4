/*
 * Exercises the claim button against the in-memory backend. Each case registers a giveaway and
 * reads it back through the API client's detail call, so the button gets the canClaim, didClaimed
 * and refusal fields as the backend computes them. The cases cover a successful claim and the
 * signed-out label. One column also covers the full, already-claimed, coin-cost and distance
 * states, a refusal from the server, and a paid claim that lowers the balance.
 */
package com.rensarix.sdk.ui

import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.services.GiveawayDetailResponse
import com.rensarix.sdk.services.RensarixAPIClient
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel
import com.rensarix.sdk.waitForText
import com.rensarix.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClaimButtonTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = createComposeRule()

    /**
     * Fetching through the backend keeps the flags consistent with its refusal checks. The backend
     * tests them in order: already claimed, expired, full, then not enough coins.
     */
    private fun detail(giveaway: BackendStub.Giveaway): GiveawayDetailResponse.GiveawayDetail =
        runBlocking { RensarixAPIClient.fetchGiveawayDetail(backend.stub.addGiveaway(giveaway).id).giveaway }

    @androidx.compose.runtime.Composable
    private fun Button(d: GiveawayDetailResponse.GiveawayDetail, userLocation: Location? = null, onClaimed: (RensarixClaim) -> Unit = {}) =
        RensarixClaimButton(
            giveaway = d.data, claimVM = androidx.compose.runtime.remember { RensarixClaimViewModel() }, canClaim = d.canClaim, didClaimed = d.didClaimed,
            cannotClaimReason = d.cannotClaimReason, cannotClaimMessage = d.cannotClaimMessage, userLocation = userLocation, onClaimed = onClaimed,
        )

    @Test
    fun claimsThenShowsClaimed() {
        val d = detail(BackendStub.Giveaway(1, "Coffee", 0.0, 0.0))
        var claimed: RensarixClaim? = null
        rule.setContent { Button(d, onClaimed = { claimed = it }) }
        rule.onNodeWithText("Claim").performClick()
        rule.waitFor("onClaimed") { claimed != null }
        rule.onNodeWithText("Claimed!").assertExists()
        // The claim passed to onClaimed must be the one the backend stored. The backend's claim
        // also raises currentEntries from 0 to 1.
        assertEquals(claimed!!.id, backend.stub.claimsOf("user-1").single().id)
        assertEquals(1, backend.stub.giveaways.getValue(1).currentEntries)
    }

    @Test
    fun signedOutAsksToSignIn() {
        // The test expects a detail fetched after clearing the user to arrive with can_claim false
        // and no refusal reason. The button should show that as a sign-in prompt.
        Rensarix.clearUser()
        val d = detail(BackendStub.Giveaway(1, "Coffee", 0.0, 0.0))
        rule.setContent { Button(d) }
        rule.onNodeWithText("Sign in to claim").assertExists()
    }

    @Test
    fun fullAlreadyClaimedAndPaidStates() {
        // One entry out of one makes the backend refuse with reason full and the message "This
        // giveaway is full.". The copy below drops the reason and message, so that button has only
        // the entry counts to go on.
        val full = detail(BackendStub.Giveaway(1, "Full", 0.0, 0.0, currentEntries = 1, maxEntries = 1))
        // Stale's detail is read before the claim call on the next line, so it still offers to
        // claim while the backend now refuses with 409 and the already-claimed message. Claimed
        // re-reads the same giveaway afterwards and so carries didClaimed.
        val stale = detail(BackendStub.Giveaway(2, "Stale", 0.0, 0.0))
        runBlocking { RensarixAPIClient.claimGiveaway(2) }
        // A balance of 8 against a cost of 5 passes the backend's coin check. Paying leaves 8 - 5
        // = 3, which the end of the test waits for.
        backend.stub.balances["user-1"] = 8
        val paid = detail(BackendStub.Giveaway(3, "Paid", 0.0, 0.0, claimCostInCoins = 5))
        val claimed = runBlocking { RensarixAPIClient.fetchGiveawayDetail(2).giveaway }
        val far = detail(BackendStub.Giveaway(4, "Far", 1.0, 1.0, distanceToClaimInFeet = 300.0))
        // 0.001 degree of latitude is about 111 m, or roughly 365 ft, which is beyond the 300 ft
        // limit. The other far button has no location at all, and both are expected to show the
        // same hint.
        val away = Location("test").apply { latitude = 1.001; longitude = 1.0 }
        rule.setContent {
            Column {
                Button(full)
                Button(full.copy(cannotClaimReason = null, cannotClaimMessage = null))
                Button(stale)
                Button(paid)
                Button(claimed)
                Button(far)
                Button(far, userLocation = away)
            }
        }
        rule.onNodeWithText("This giveaway is full.").assertExists()
        rule.onNodeWithText("Full").assertExists()
        rule.onNodeWithText("Already claimed").assertExists()
        rule.onNodeWithText("Claiming exchanges 5 YayCoin").assertExists()
        // Too far, or no location yet: the hint names the giveaway's limit.
        rule.onAllNodesWithText("Get within 300ft").assertCountEquals(2)

        // A claim the server refuses shows its message.
        rule.onAllNodesWithText("Claim")[1].performClick()
        rule.waitForText("You've already claimed this giveaway.")

        // The node showing the cost of 5 is expected to be the paid giveaway's claim control. The
        // wait covers the round trip before the balance settles at 3.
        rule.onNodeWithText("5").performClick()
        rule.waitFor("the coin cost taken") { Rensarix.coinBalance == 3 }
        assertEquals(3, backend.stub.balances["user-1"])
    }
}
