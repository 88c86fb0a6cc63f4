/*
 * Downloads a giveaway pin's image and turns it into two marker icons, a normal one and a selected
 * one drawn at scale 1.3. It uses the first non-null URL among five image fields, in a fixed order
 * of preference. Download and decoding run on the IO dispatcher.
 */
package com.rensarix.sdk.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.BitmapDescriptor
import com.rensarix.sdk.models.RensarixGiveawayPin
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RensarixPinIconLoader(
    private val pin: RensarixGiveawayPin,
    private val pinIcon: MutableState<BitmapDescriptor?>,
    private val pinIconSelected: MutableState<BitmapDescriptor?>
) {

    suspend fun load() {
        val imageUrl = pin.giftCardMedium
            ?: pin.giftCardThumb
            ?: pin.giftCardOriginal
            ?: pin.mediumMedium
            ?: pin.mediumThumb

        // With no URL at all, both icon states keep their current values.
        if (imageUrl != null) {
            withContext(Dispatchers.IO) {
                try {
                    val url = URL(imageUrl)
                    val data = url.readBytes()
                    val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
                    // decodeByteArray returns null for bytes it cannot decode, and both icons then
                    // stay unchanged.
                    if (bmp != null) {
                        pinIcon.value = createGiveawayMarkerIcon(pin, bmp)
                        pinIconSelected.value = createGiveawayMarkerIcon(pin, bmp, 1.3f)
                    }
                } catch (_: Exception) {
                    // Icons are left unchanged when the image cannot be loaded
                }
            }
        }
    }
}
