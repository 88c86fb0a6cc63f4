/*
 * Shows one claim and lets the user mark it as used. On entry, the passed claim is handed to a
 * RensarixClaimViewModel and reloaded by id. The view model's currentClaim replaces the passed
 * claim only when the ids match. Marking as used goes through a confirmation dialog, and the view
 * model's error text appears below the content. The QR image is encoded locally from bestQR and
 * cached per value, and statusText picks the status line.
 */
package com.rensarix.sdk.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.RensarixStrings
import com.rensarix.sdk.RensarixTheme
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.toCurrencyString
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel

/**
 * Detail of one claim: image, amount, company, status, the gift card's PIN and QR code, and
 * "mark as used" while the claim can still be used. The claim is refreshed from the server.
 */
@Composable
fun RensarixClaimDetailView(
    claim: RensarixClaim,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val theme = Rensarix.theme
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner. It can outlive
    // this view and still hold an earlier claim, which is why the id check below is needed.
    val claimVM: RensarixClaimViewModel = viewModel()
    val currentClaim by claimVM.currentClaim.collectAsState()
    val error by claimVM.error.collectAsState()
    var showConfirmation by remember { mutableStateOf(false) }

    // Keyed on the id, this runs once per claim shown, not on every recomposition. The claim is
    // seeded before the reload is requested.
    LaunchedEffect(claim.id) {
        claimVM.setCurrentClaim(claim)
        claimVM.loadClaim(claim.id)
    }
    // The given claim shows until the view model holds this claim's fresher copy.
    val shown = currentClaim?.takeIf { it.id == claim.id } ?: claim
    // Re-encoded only when the QR text changes. It is null when there is no QR text or encoding
    // fails, and null hides the QR section.
    val qrBitmap = remember(shown.bestQR) { shown.bestQR?.let { qrImageBitmap(it) } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                RensarixStrings.claimedBang(context),
                style = theme.headlineStyle,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = theme.textColor)
            }
        }

        (shown.imageURL ?: shown.giftCardImageURL)?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = shown.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(theme.cornerRadius)),
                contentScale = ContentScale.Crop,
            )
        }

        // Amount badge. toCurrencyString drops decimals on whole amounts, so 12.0 shows "$12" and
        // 12.5 shows "$12.50".
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "$${shown.amount.toCurrencyString}",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(Color(0xFF404040), RoundedCornerShape(26.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text(
                    RensarixStrings.complimentary(context),
                    color = RensarixTheme.RENSARIX_ORANGE,
                    style = theme.captionStyle,
                )
                // The retail value line repeats the same amount as the badge.
                Text(
                    "${RensarixStrings.retailValue(context)} $${shown.amount.toCurrencyString}",
                    color = theme.secondaryTextColor,
                    style = theme.captionStyle,
                )
            }
            // The weighted spacer takes the leftover width, pushing the status text to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text(statusText(shown, context), color = RensarixTheme.RENSARIX_ORANGE, style = theme.secondaryStyle)
        }

        Text(shown.name, style = theme.headlineStyle)
        // isNotBlank also hides a description that is only whitespace.
        if (shown.description.isNotBlank()) {
            Text(shown.description, color = theme.secondaryTextColor, style = theme.secondaryStyle)
        }

        // The whole company row is skipped without a company. The logo and its spacer need
        // logoURL, and the address line needs a non-empty address.
        shown.company?.let { company ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                company.logoURL?.let { logo ->
                    AsyncImage(
                        model = logo,
                        contentDescription = company.name,
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Column {
                    Text(company.name, style = theme.bodyStyle)
                    company.location?.address()?.takeIf { it.isNotEmpty() }?.let { address ->
                        Text(address, color = theme.secondaryTextColor, style = theme.captionStyle)
                    }
                }
            }
        }

        shown.giftCard?.let { giftCard ->
            Text(giftCard.name, style = theme.bodyStyle)
            // Both the label and the PIN are shown only when hasPin is set.
            if (giftCard.hasPin) {
                Text(RensarixStrings.pin(context), color = theme.secondaryTextColor, style = theme.captionStyle)
                Text(giftCard.pin, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Shown only when qrImageBitmap produced an image.
        if (qrBitmap != null) {
            Text(RensarixStrings.qrCode(context), color = theme.secondaryTextColor, style = theme.captionStyle)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Image(
                    bitmap = qrBitmap,
                    contentDescription = RensarixStrings.qrCode(context),
                    modifier = Modifier.size(200.dp).aspectRatio(1f),
                )
            }
        }

        // The button exists only while canUse holds. A tap only opens the confirmation; it does
        // not call markAsUsed.
        if (shown.canUse) {
            Button(
                onClick = { showConfirmation = true },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(theme.buttonCornerRadius),
                colors = ButtonDefaults.buttonColors(containerColor = theme.claimButtonColor),
            ) {
                Text(RensarixStrings.markAsUsed(context), color = theme.claimButtonTextColor, style = theme.buttonStyle)
            }
        }

        // The view model's error text is shown under the content, and nothing is shown while it is
        // null.
        error?.let { message ->
            Text(message, color = theme.errorColor, style = theme.captionStyle)
        }
    }

    // Drawn outside the Column so it sits above the whole view. Confirming closes the dialog and
    // then marks the shown claim's id. This view sees the outcome only through the currentClaim
    // and error values collected above.
    if (showConfirmation) {
        AlertDialog(
            onDismissRequest = { showConfirmation = false },
            text = { Text(RensarixStrings.markAsUsedConfirmation(context)) },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmation = false
                    claimVM.markAsUsed(shown.id)
                }) { Text(RensarixStrings.markAsUsed(context)) }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmation = false }) { Text(RensarixStrings.cancel(context)) }
            },
        )
    }
}

/** Used (with its date), expired, the expiry date, or unused. */
private fun statusText(claim: RensarixClaim, context: android.content.Context): String = when {
    // The branch order matters: a used claim reads as used even when it is also expired.
    // listOfNotNull drops a missing used date, leaving just the used label.
    claim.used == true -> listOfNotNull(RensarixStrings.used(context), claim.usedDateFormatted).joinToString(" ")
    // Expired comes before the expiry date. Without an expiry date, the status falls back to
    // unused.
    claim.isExpired -> RensarixStrings.expired(context)
    else -> claim.expirationDateFormatted?.let { "${RensarixStrings.expiresIn(context)} $it" }
        ?: RensarixStrings.unused(context)
}

/** Draws [value] as a black-on-white QR code, or null when it can't be encoded. */
private fun qrImageBitmap(value: String, sizePx: Int = 512): ImageBitmap? = runCatching {
    // encode can throw on text it cannot fit. runCatching turns any failure into a null result.
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, sizePx, sizePx)
    // Pixels are row-major. Index i maps to column i % sizePx and row i / sizePx, so at 512, i =
    // 1025 is column 1, row 2.
    val pixels = IntArray(sizePx * sizePx) { i ->
        if (matrix.get(i % sizePx, i / sizePx)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // The pixel array is copied into an ARGB bitmap and wrapped for Compose's Image.
    Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888).asImageBitmap()
}.getOrNull()
