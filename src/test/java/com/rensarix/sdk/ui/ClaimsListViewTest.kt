/*
 * Drives the claims list against the in-memory backend. Claims are made through the API client, so
 * the backend records them and the list later pages through them. The view is then checked for
 * paging on scroll, row status and dismissal. Further cases check the empty state with the coin
 * header, and the claim detail with PIN, QR code and the confirmed mark-as-used action.
 */
package com.rensarix.sdk.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import com.rensarix.sdk.services.RensarixAPIClient
import com.rensarix.sdk.waitForText
import com.rensarix.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClaimsListViewTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = createComposeRule()

    /**
     * A gift card name makes the backend send the claim as gift_card with a gift card block
     * holding the PIN. When no PIN is given, that block carries an empty PIN.
     */
    private fun claim(id: Int, giftCardPin: String? = null) = runBlocking {
        val g = backend.stub.addGiveaway(BackendStub.Giveaway(id, "Gift $id", 0.0, 0.0, giftCardName = "Card $id", giftCardPin = giftCardPin))
        RensarixAPIClient.claimGiveaway(g.id)
    }

    @Test
    fun loadsPagesOnScrollWithRowStatus() {
        (1..12).forEach { claim(it) }
        // The backend serves 10 claims per page, newest first. Twelve claims therefore put Gift 12
        // through Gift 3 on page 1, and Gift 2 and Gift 1 on page 2. claims[0] is the oldest, Gift
        // 1, so its Used label can only appear once page 2 has loaded.
        backend.stub.claims[0].used = true
        var closed = false
        rule.setContent { RensarixClaimsListView(onDismiss = { closed = true }) }
        rule.waitForText("Gift 12")
        // Claims expire 30 days after creation, so a moment later the time left is just under 30
        // days and the rows are expected to read 29d.
        rule.onAllNodesWithText("Expires in 29d").onLast().assertExists()
        // Scrolling to Gift 3, the last row of page 1, is what should request page 2.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Gift 3"))
        rule.waitFor("page 2") {
            // performScrollToNode fails while no node matches. runCatching turns each attempt into
            // a check that waitFor can repeat until Gift 1 has arrived.
            runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Gift 1")) }.isSuccess
        }
        rule.onNodeWithText("Used").assertExists()
        rule.onNodeWithText("Done").performClick()
        assertTrue(closed)
    }

    @Test
    fun emptyStateShowsTheCoinHeader() {
        // With no claims the backend returns an empty first page. The test expects the header to
        // show these two values, which are set directly on Rensarix.
        Rensarix.yaycoinEnabled = true
        Rensarix.coinBalance = 42
        rule.setContent { RensarixClaimsListView() }
        rule.waitForText("No claims yet")
        rule.onNodeWithText("42").assertExists()
        rule.onNodeWithText("YayCoin").assertExists()
    }

    @Test
    fun detailShowsPinAndQrAndMarksUsedAfterConfirmation() {
        claim(1, giftCardPin = "4321")
        rule.setContent { RensarixClaimsListView() }
        rule.waitForText("Gift 1")
        rule.onNodeWithText("Gift 1").performClick()
        rule.waitForText("Claimed!")
        rule.onNodeWithText("4321").assertExists()
        rule.onNodeWithText("PIN").assertExists()
        rule.onNodeWithContentDescription("QR code").assertExists()

        // The first tap only opens a confirmation, and cancelling it must leave the backend claim
        // unused.
        rule.onNodeWithText("Mark as used").performClick()
        rule.onNodeWithText("Mark this claim as used", substring = true).assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertFalse(backend.stub.claims[0].used)

        rule.onNodeWithText("Mark as used").performClick()
        // The confirmation adds a second Mark as used node, and onLast is expected to pick the
        // confirming one.
        rule.onAllNodesWithText("Mark as used").onLast().performClick()
        rule.waitFor("used at the stand-in") { backend.stub.claims[0].used }
        // The button disappears only once the view has taken in the used state, so the Used check
        // waits for that.
        rule.waitFor("the view shows it used") { rule.onAllNodesWithText("Mark as used").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("Used").onLast().assertExists()
    }
}
