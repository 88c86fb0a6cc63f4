/*
 * Walks `AccountLinkView` through phone-code linking against the stub backend, driving the UI with
 * Compose test actions and waiting on text. One test links with the default +1 country, syncs one
 * claim and unlinks. The other picks a country by search, enters a wrong code and goes back to
 * change the number. The stub's `codes` map, keyed by the normalised number, supplies the code to
 * type.
 */
package com.rensarix.sdk.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import com.rensarix.sdk.services.RensarixAPIClient
import com.rensarix.sdk.waitForText
import com.rensarix.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountLinkViewTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun linksByPhoneCodeThenUnlinks() {
        val giveaway = backend.stub.addGiveaway(BackendStub.Giveaway(1, "Coffee", 0.0, 0.0))
        // One claim exists before linking, so the linked screen can report "1 claims synced".
        runBlocking { RensarixAPIClient.claimGiveaway(giveaway.id) }
        rule.setContent { AccountLinkView(onDismiss = {}) }
        rule.waitForText("Link your account")

        // Spaces and dashes are typed on purpose. The stub's key at 629 shows they are stripped
        // and +1 is prefixed.
        rule.onNode(hasSetTextAction()).performTextInput("555-123 4567")
        rule.onNodeWithText("Send code").performClick()
        rule.waitForText("Enter code")
        rule.onNodeWithText("We sent a code to", substring = true).assertExists()
        // Verify stays disabled until a code has been typed.
        rule.onNodeWithText("Verify and link").assertIsNotEnabled()
        val code = backend.stub.codes.getValue("+15551234567")
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onNodeWithText("Verify and link").performClick()
        rule.waitForText("Account linked")
        rule.onNodeWithText("1 claims synced").assertExists()
        assertEquals("+15551234567", Rensarix.linkedAccount?.phoneNumber)

        rule.onNodeWithText("Unlink account").performClick()
        rule.waitForText("Link your account")
        assertNull(Rensarix.linkedAccount)
        // Unlinking clears the local account at once, but the stub's record is removed later, so
        // the test polls for it.
        rule.waitFor("unlinked at the stand-in") { backend.stub.links.isEmpty() }
    }

    @Test
    fun searchedCountryWrongCodeAndChangeNumber() {
        rule.setContent { AccountLinkView(onDismiss = {}) }
        rule.waitForText("Link your account")
        // Tapping the current +1 prefix opens the country picker.
        rule.onNodeWithText("+1", substring = true).performClick()
        rule.waitForText("Select country")
        // Search matches part of the name, so "united k" is enough to show United Kingdom.
        rule.onNode(hasSetTextAction() and hasText("Search countries")).performTextInput("united k")
        rule.onNodeWithText("United Kingdom").performClick()
        // This number with the UK prefix becomes "+447700900123", the only number the stub sent a
        // code to.
        rule.onNode(hasSetTextAction() and hasText("Phone number")).performTextInput("7700 900123")
        rule.onNodeWithText("Send code").performClick()
        rule.waitForText("Enter code")
        assertEquals(setOf("+447700900123"), backend.stub.codes.keys)
        // A code that does not match what the stub issued brings up the invalid-code message.
        rule.onNode(hasSetTextAction()).performTextInput("000000x")
        rule.onNodeWithText("Verify and link").performClick()
        rule.waitForText("The code is not valid.")
        // Changing the number goes back to the phone entry step with its Send code button.
        rule.onNodeWithText("Change number").performClick()
        rule.waitForText("Send code")
    }
}
