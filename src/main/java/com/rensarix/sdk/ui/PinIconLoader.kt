/*
 * Picks an image address for a giveaway pin and decodes it off the main thread into the pinIcon
 * and pinIconSelected states.
 */
package com.rensarix.sdk.ui

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.BitmapDescriptor
import com.rensarix.sdk.models.RensarixGiveawayPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class PinIconLoader(
    private val pin: RensarixGiveawayPin,
    private val pinIcon: MutableState<BitmapDescriptor?>,
    private val pinIconSelected: MutableState<BitmapDescriptor?>,
) {
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun load() {
        // Gift card images are preferred (medium, thumb, original) before the medium images; with
        // none of them set, both icons keep their current values.
        val imageUrl = pin.giftCardMedium ?: pin.giftCardThumb ?: pin.giftCardOriginal
            ?: pin.mediumMedium ?: pin.mediumThumb
        if (imageUrl != null) {
            // Reading from the network blocks, so decoding runs on the IO dispatcher, and load
            // suspends until it finishes.
            withContext(Dispatchers.IO) {
                PinImageDecoder(imageUrl, pinIcon, pin, pinIconSelected).decode()
            }
        }
    }
}
