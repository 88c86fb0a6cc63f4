package com.rensarix.sdk

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.rensarix.sdk.services.RensarixAPIClient
import com.rensarix.stub.BackendStub
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the backend stand-in on 127.0.0.1, points the SDK at it and sets [userId] as the user. */
class StubBackendRule(private val userId: String? = "user-1") : ExternalResource() {
    val stub = BackendStub()

    override fun before() {
        stub.start()
        RensarixAPIClient.BASE_URL = stub.baseURL
        Rensarix.initialize("test-key", accountLinkingEnabled = true)
        Rensarix.clearUser()
        Rensarix.cachedCoinIconData = null
        Rensarix.coinIconURL = null
        userId?.let { Rensarix.setUser(it) }
    }

    override fun after() = stub.stop()
}

/** Runs the main looper, moving its clock on, until [condition] holds. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** [waitFor] that lets the composition catch up on each round. */
fun ComposeContentTestRule.waitFor(what: String, condition: () -> Boolean) =
    com.rensarix.sdk.waitFor(what) { waitForIdle(); condition() }

/** Waits until a node shows [text] (a part of it will do). */
fun ComposeContentTestRule.waitForText(text: String) =
    waitFor("\"$text\"") { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
