/*
 * Downloads an image, decodes it to a bitmap and builds two giveaway marker icons from it, writing
 * them into shared state for the map to draw.
 */
package com.rensarix.sdk.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.BitmapDescriptor
import com.rensarix.sdk.models.RensarixGiveawayPin
import java.net.URL

internal class PinImageDecoder(
    private val imageUrl: String,
    private val pinIcon: MutableState<BitmapDescriptor?>,
    private val pin: RensarixGiveawayPin,
    private val pinIconSelected: MutableState<BitmapDescriptor?>,
) {
    fun decode() {
        // Any exception, such as a malformed address or a network error, is swallowed, so both
        // icons keep their previous values.
        try {
            val url = URL(imageUrl)
            val data = url.readBytes()
            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
            // A null bitmap means the bytes could not be decoded as an image, so neither icon
            // changes.
            if (bmp != null) {
                pinIcon.value = createGiveawayMarkerIcon(pin, bmp)
                // Same bitmap, with an extra 1.3f argument, for the selected variant.
                pinIconSelected.value = createGiveawayMarkerIcon(pin, bmp, 1.3f)
            }
        } catch (_: Exception) { }
    }
}
