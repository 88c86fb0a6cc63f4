package com.rensarix.sdk.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.rensarix.sdk.R
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixCoinDrop
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.models.RensarixGiveawayPin
import com.rensarix.sdk.models.toCurrencyString
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel

/** Create a bitmap descriptor for the coin marker */
private fun createCoinMarkerIcon(context: Context, heightPx: Int = 150): BitmapDescriptor {
    // Try cached icon, fall back to default resource
    val coinBitmap = Rensarix.cachedCoinIconData?.let { data ->
        runCatching { BitmapFactory.decodeByteArray(data, 0, data.size) }.getOrNull()
    } ?: runCatching {
        BitmapFactory.decodeResource(context.resources, R.drawable.yaycoin_center)
    }.getOrNull()

    if (coinBitmap != null) {
        // Width follows the source aspect ratio at the fixed height. For example, a 200x100 coin
        // at heightPx 150 becomes 300x150.
        val aspectRatio = coinBitmap.width.toFloat() / coinBitmap.height
        val widthPx = (heightPx * aspectRatio).toInt()
        val scaled = Bitmap.createScaledBitmap(coinBitmap, widthPx, heightPx, true)
        return BitmapDescriptorFactory.fromBitmap(scaled)
    }

    // Fallback: yellow marker
    return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)
}

/**
 * Create a gift card-shaped bitmap marker for a giveaway pin.
 * Shows a white gift card with amount at top-left and gift card image below.
 */
internal fun createGiveawayMarkerIcon(
    pin: RensarixGiveawayPin,
    giftCardBitmap: Bitmap?,
    scale: Float = 1f
): BitmapDescriptor {
    // The fixed factor of 3 times scale sets every size below. At scale 1 the card is 240x255 px,
    // the pointer is 24 px, the padding is 12 and the corner radius is about 30.6.
    val density = 3f * scale
    val cardWidth = (80 * density).toInt()
    val cardHeight = (85 * density).toInt()
    val triangleHeight = (8 * density).toInt()
    val padding = (4 * density)
    val cornerRadius = cardHeight * 0.12f

    // The bitmap is taller than the card so the pointer tip sits on the bottom edge of the bitmap.
    val totalHeight = cardHeight + triangleHeight
    val bitmap = Bitmap.createBitmap(cardWidth, totalHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Draw white card background
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = Paint.Style.FILL
    }
    val cardRect = RectF(0f, 0f, cardWidth.toFloat(), cardHeight.toFloat())
    canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, bgPaint)

    // Draw triangle pointer
    val trianglePath = Path().apply {
        // The pointer base is 10*density wide (30 px at scale 1), centred on the card, and reuses
        // the white fill so it joins the card seamlessly.
        moveTo(cardWidth / 2f - 5 * density, cardHeight.toFloat())
        lineTo(cardWidth / 2f, totalHeight.toFloat())
        lineTo(cardWidth / 2f + 5 * density, cardHeight.toFloat())
        close()
    }
    canvas.drawPath(trianglePath, bgPaint)

    // Draw amount text at top-left
    if (pin.amount > 0) {
        // The dollar sign is escaped so it is not read as a string template. A zero or negative
        // amount draws no text at all.
        val amountText = "\$${pin.amount.toCurrencyString}"
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.BLACK
            textSize = 18 * density
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.LEFT
        }
        // The baseline is padding plus the text size, so the text starts about one padding below
        // the top edge (y = 66 at scale 1).
        canvas.drawText(amountText, padding, padding + 18 * density, textPaint)
    }

    // Draw gift card image below the amount text (maintaining aspect ratio)
    val imgWidth = cardWidth - (2 * padding).toInt()
    // The image is sized to this fixed ratio and anchored to the card bottom. At scale 1 that
    // gives 216 wide, 136 high (136.2 truncated) and imgTop = 255 - 12 - 136 = 107, leaving room
    // above for the amount.
    val imgHeight = (imgWidth * 53.98f / 85.6f).toInt()
    val imgTop = cardHeight - padding.toInt() - imgHeight

    if (giftCardBitmap != null) {
        // Center-crop the gift card image to fill the area
        val srcRatio = giftCardBitmap.width.toFloat() / giftCardBitmap.height
        val dstRatio = imgWidth.toFloat() / imgHeight
        // This crops the source to the destination ratio before scaling, so the image fills the
        // slot without distortion. For example, a 400x200 source (ratio 2.0) against dst ratio
        // about 1.59 crops to 317 wide at xOffset 41.
        val srcBitmap = if (srcRatio > dstRatio) {
            // Source is wider, crop horizontally
            val cropWidth = (giftCardBitmap.height * dstRatio).toInt()
            val xOffset = (giftCardBitmap.width - cropWidth) / 2
            Bitmap.createBitmap(giftCardBitmap, xOffset, 0, cropWidth, giftCardBitmap.height)
        } else {
            // Source is taller, crop vertically
            val cropHeight = (giftCardBitmap.width / dstRatio).toInt()
            val yOffset = (giftCardBitmap.height - cropHeight) / 2
            Bitmap.createBitmap(giftCardBitmap, 0, yOffset, giftCardBitmap.width, cropHeight)
        }

        val scaledGiftCard = Bitmap.createScaledBitmap(srcBitmap, imgWidth, imgHeight, true)
        val imgCornerRadius = 5 * density

        // Save canvas state and clip to rounded rect
        canvas.save()
        val clipPath = Path().apply {
            addRoundRect(
                RectF(padding, imgTop.toFloat(), padding + imgWidth, (imgTop + imgHeight).toFloat()),
                imgCornerRadius, imgCornerRadius, Path.Direction.CW
            )
        }
        canvas.clipPath(clipPath)
        canvas.drawBitmap(scaledGiftCard, padding, imgTop.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG))
        canvas.restore()
    } else {
        // Placeholder for gift card image
        val placeholderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.rgb(240, 240, 240)
            style = Paint.Style.FILL
        }
        val placeholderRect = RectF(padding, imgTop.toFloat(), padding + imgWidth, (imgTop + imgHeight).toFloat())
        // The placeholder uses the same rect and corner radius as the clipped image, so the layout
        // is identical with or without a bitmap.
        canvas.drawRoundRect(placeholderRect, 5 * density, 5 * density, placeholderPaint)
    }

    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

// MARK: - Static helpers used by the map-surface composables

private fun readUserLocation(userLocation: State<Location?>): Location? = userLocation.value

/**
 * These helpers only read or assign .value. Reading inside composition subscribes the caller, and
 * each write notifies those readers.
 */
private fun readLocationPermissionGranted(locationPermissionGranted: State<Boolean>): Boolean =
    locationPermissionGranted.value

private fun readLocationPrecise(locationPrecise: State<Boolean>): Boolean = locationPrecise.value

private fun readGiveawayPins(giveawayPins: State<List<RensarixGiveawayPin>>): List<RensarixGiveawayPin> =
    giveawayPins.value

private fun readCoinDropPins(coinDropPins: State<List<RensarixCoinDrop>>): List<RensarixCoinDrop> =
    coinDropPins.value

private fun readCoinBalance(coinBalance: State<Int>): Int = coinBalance.value

private fun readErrorMessage(errorMessage: State<String?>): String? = errorMessage.value

private fun readSelectedPin(selectedPin: State<RensarixGiveawayPin?>): RensarixGiveawayPin? =
    selectedPin.value

private fun readSelectedCoinDrop(selectedCoinDrop: State<RensarixCoinDrop?>): RensarixCoinDrop? =
    selectedCoinDrop.value

private fun readShowClaimsSheet(showClaimsSheet: MutableState<Boolean>): Boolean =
    showClaimsSheet.value

internal fun setShowClaimsSheet(showClaimsSheet: MutableState<Boolean>, value: Boolean) {
    showClaimsSheet.value = value
}

private fun readShowCalloutSheet(showCalloutSheet: MutableState<Boolean>): Boolean =
    showCalloutSheet.value

internal fun setShowCalloutSheet(showCalloutSheet: MutableState<Boolean>, value: Boolean) {
    showCalloutSheet.value = value
}

private fun readShowCoinDropCalloutSheet(showCoinDropCalloutSheet: MutableState<Boolean>): Boolean =
    showCoinDropCalloutSheet.value

internal fun setShowCoinDropCalloutSheet(showCoinDropCalloutSheet: MutableState<Boolean>, value: Boolean) {
    showCoinDropCalloutSheet.value = value
}

private fun readClaimedClaim(claimedClaim: MutableState<RensarixClaim?>): RensarixClaim? =
    claimedClaim.value

internal fun setClaimedClaim(claimedClaim: MutableState<RensarixClaim?>, value: RensarixClaim?) {
    claimedClaim.value = value
}

private fun readHasInitialLocation(hasInitialLocation: MutableState<Boolean>): Boolean =
    hasInitialLocation.value

private fun writeHasInitialLocation(hasInitialLocation: MutableState<Boolean>, value: Boolean) {
    hasInitialLocation.value = value
}

private fun readReactPendingClaimId(reactPendingClaimId: MutableState<Int?>): Int? =
    reactPendingClaimId.value

internal fun setReactPendingClaimId(reactPendingClaimId: MutableState<Int?>, value: Int?) {
    reactPendingClaimId.value = value
}

private fun readReactGiveaway(reactGiveaway: MutableState<RensarixGiveaway?>): RensarixGiveaway? =
    reactGiveaway.value

internal fun setReactGiveaway(reactGiveaway: MutableState<RensarixGiveaway?>, value: RensarixGiveaway?) {
    reactGiveaway.value = value
}

private fun readReactClaimVM(reactClaimVM: MutableState<RensarixClaimViewModel?>): RensarixClaimViewModel? =
    reactClaimVM.value

internal fun setReactClaimVM(reactClaimVM: MutableState<RensarixClaimViewModel?>, value: RensarixClaimViewModel?) {
    reactClaimVM.value = value
}
