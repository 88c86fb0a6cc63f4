/*
 * Covers the reaction claim flow. The first case taps the button of a claim_with_reaction giveaway
 * to create a pending claim, then swaps in the reaction view. It denies camera access through
 * Robolectric and cancels, which must delete the pending claim on the backend. The second case
 * invokes the confirm lambda directly with a recorded file to check the upload, claim, progress,
 * coin cost and file removal, and then a failed upload.
 */
package com.rensarix.sdk.ui

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.services.RensarixAPIClient
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel
import com.rensarix.sdk.waitForText
import com.rensarix.stub.BackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReactToClaimViewTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Both the backend and Rensarix start at a balance of 5. The claim cost of 2 leaves 3, which
     * the confirm case checks.
     */
    private fun giveaway(): RensarixGiveaway {
        backend.stub.balances["user-1"] = 5
        Rensarix.coinBalance = 5
        val g = BackendStub.Giveaway(1, "Selfie", 0.0, 0.0, condition = "claim_with_reaction", claimCostInCoins = 2)
        return runBlocking { RensarixAPIClient.fetchGiveawayDetail(backend.stub.addGiveaway(g).id).giveaway.data }
    }

    @Test
    fun pendingClaimWithoutCameraAccessThenCancel() {
        val giveaway = giveaway()
        val vm = RensarixClaimViewModel()
        val claimVM = mutableStateOf<RensarixClaimViewModel?>(vm)
        val pendingId = mutableStateOf<Int?>(null)
        val reactGiveaway = mutableStateOf<RensarixGiveaway?>(giveaway)
        // The content switches on pendingId. Null shows the claim button, and a value shows the
        // reaction view for that pending claim, so setting pendingId below swaps screens.
        rule.setContent {
            val id = pendingId.value
            if (id != null) {
                RensarixReactToClaimView(giveaway, id, onClaimed = {}, onCancel = CancelClaimCallback(claimVM, pendingId, reactGiveaway))
            } else if (reactGiveaway.value != null) {
                RensarixClaimButton(giveaway = giveaway, claimVM = vm, onClaimed = {})
            }
        }
        rule.onNodeWithText("React to claim").performClick()
        rule.waitFor("the pending claim") { vm.pendingClaimId.value != null }
        // The backend must hold exactly the pending claim the view model reports.
        assertEquals(setOf(vm.pendingClaimId.value), backend.stub.pendingClaims.keys)
        pendingId.value = vm.pendingClaimId.value

        // Robolectric records the permission request. The test answers it below by denying every
        // requested permission, which should drive the view into its no-camera state.
        rule.waitFor("the permission request") { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        rule.waitForText("Camera access is needed to record your reaction.")
        rule.onNodeWithText("Open settings").assertExists()

        rule.onNodeWithContentDescription("Cancel").performClick()
        // Cancelling should reach the backend's delete route, which empties pendingClaims.
        rule.waitFor("the pending claim cancelled") { backend.stub.pendingClaims.isEmpty() }
    }

    @Test
    fun confirmUploadsTheRecordingAndClaims() {
        val giveaway = giveaway()
        val pendingId = runBlocking { RensarixAPIClient.createPendingClaim(giveaway.id).pendingClaimId }
        // The 20,000 bytes cycle through every byte value. The backend reads multipart bodies as
        // ISO-8859-1, which keeps each byte intact, so the exact array comparison below is
        // meaningful.
        val video = File.createTempFile("reaction", ".mp4").apply { writeBytes(ByteArray(20_000) { it.toByte() }) }
        val state = mutableStateOf(ReactState.Preview)
        val progress = mutableStateOf(0f)
        val error = mutableStateOf<String?>(null)
        var claimed: RensarixClaim? = null
        // confirm returns the lambda built for a pending id and file path, and the trailing () at
        // each call site runs it.
        val confirm = { id: Int, path: String ->
            RensarixReactToClaimViewLambda(
                CoroutineScope(Dispatchers.Main), mutableStateOf(path), state, progress, giveaway, { claimed = it }, id, error,
            )
        }
        confirm(pendingId, video.path)()
        rule.waitFor("the claim") { claimed != null }
        assertArrayEquals(ByteArray(20_000) { it.toByte() }, backend.stub.claims.single().reaction)
        assertEquals(claimed!!.id, backend.stub.claims.single().id)
        assertEquals(1f, progress.value)
        // The backend subtracts the claim cost of 2 from 5, giving 3.
        assertEquals(3, Rensarix.coinBalance)
        assertFalse(video.exists())

        // A failed upload goes back to the preview with the server's message.
        val again = File.createTempFile("reaction", ".mp4").apply { writeBytes(byteArrayOf(1)) }
        // The first claim removed this pending id on the backend, so reusing it gets a 404 with
        // "Pending claim not found.".
        confirm(pendingId, again.path)()
        rule.waitFor("the error") { error.value != null }
        assertEquals("Pending claim not found.", error.value)
        assertEquals(ReactState.Preview, state.value)
    }
}
