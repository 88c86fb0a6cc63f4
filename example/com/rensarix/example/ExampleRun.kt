/*
 * Seeds a backend stub with three giveaways, two coin drops and a coin balance, launches
 * ExampleActivity under Robolectric, waits until the map's view model holds giveaway pins, then
 * prints the pins, the coin drops and every text and content description on screen. The stub rule
 * is ordered ahead of the Compose rule so the stub exists before the activity starts.
 */
package com.rensarix.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.viewmodels.RensarixMapViewModel
import com.rensarix.sdk.waitFor
import com.rensarix.stub.BackendStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts [ExampleActivity] under Robolectric against the backend stand-in on 127.0.0.1, seeded
 * around the map's start, and prints what the screen shows. Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Order 0 makes this the outer rule: its setup runs before the activity is launched by the
     * order-1 rule, and its teardown runs after.
     */
    @get:Rule(order = 0)
    val backend = StubBackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ExampleActivity>()

    @Test
    fun run() {
        val stub = backend.stub
        stub.addGiveaway(BackendStub.Giveaway(1, "Coffee for two", 33.7492, -84.3884, amount = 12.0))
        stub.addGiveaway(BackendStub.Giveaway(2, "Cinema night", 33.7487, -84.3877, amount = 25.0, maxEntries = 50))
        stub.addGiveaway(BackendStub.Giveaway(3, "Selfie snack", 33.7495, -84.3879, condition = "claim_with_reaction"))
        stub.addCoinDrop(BackendStub.CoinDrop("drop-1", 5, 33.7489, -84.3886))
        stub.addCoinDrop(BackendStub.CoinDrop("drop-2", 10, 33.7484, -84.3882))
        // Keyed by the same user id that ExampleActivity passes to setUser.
        stub.balances["example-user"] = 20

        // With the activity as owner, this returns the view model that viewModel() resolves inside
        // setContent, not a new one.
        val mapVM = ViewModelProvider(rule.activity)[RensarixMapViewModel::class.java]
        rule.waitForIdle()
        waitFor("the map's region") { mapVM.giveawayPins.value.isNotEmpty() }
        // A second idle wait lets Compose recompose with the new pins before the semantics tree is
        // read.
        rule.waitForIdle()
        // The matcher accepts every node, and content descriptions are bracketed to tell them
        // apart from visible text.
        val texts = rule.onAllNodes(SemanticsMatcher("any node") { true }).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }
        println("Backend stand-in: ${stub.baseURL}")
        println("Giveaway pins: " + mapVM.giveawayPins.value.joinToString { "${it.name} ($${it.amount})" })
        println("Coin drops: " + mapVM.coinDropPins.value.joinToString { "${it.amount} coins" })
        println("Screen shows: " + texts.joinToString(" | "))
    }
}
