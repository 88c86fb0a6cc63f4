/*
 * Checks the coin icon view's two image sources. Cached PNG bytes on Rensarix must appear at once
 * even though the icon URL cannot be reached. With no URL, the view must fall back to a bundled
 * image. Both cases find the image by the coin name, which the test expects as its content
 * description.
 */
package com.rensarix.sdk.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.StubBackendRule
import com.rensarix.sdk.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CoinIconViewTest {
    @get:Rule
    val backend = StubBackendRule()

    @get:Rule
    val rule = createComposeRule()

    private fun shown() = rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Gold"))
        .fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsCachedBytesAtOnce() {
        Rensarix.coinName = "Gold"
        // The test expects this local URL to refuse connections, so nothing can be downloaded and
        // only the cached bytes can fill the image.
        Rensarix.coinIconURL = "http://127.0.0.1:9/unreachable.png"
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        Rensarix.cachedCoinIconData = png.toByteArray()
        rule.setContent { RensarixCoinIconView(size = 20) }
        // There is no wait before this check, so the cached image has to be present on the first
        // composition.
        rule.onNodeWithContentDescription("Gold").assertExists()
    }

    @Test
    fun fallsBackToTheBundledCoinWithoutAUrl() {
        Rensarix.coinName = "Gold"
        rule.setContent { RensarixCoinIconView(size = 20) }
        rule.waitFor("the bundled coin") { shown() }
    }
}
