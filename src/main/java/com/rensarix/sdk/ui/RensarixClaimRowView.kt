/*
 * Renders one claim as a fixed-height tappable card, with an amount badge, status and
 * complimentary labels and the claim's name, description and locality on the left and an optional
 * image on the right. getStatusText picks the status label from the claim's used, expired and
 * usable flags. For a usable claim with an expiry date, it shows a countdown in the largest whole
 * unit. No state is kept between compositions; everything shown is read from the claim passed in.
 */
package com.rensarix.sdk.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.rensarix.sdk.RensarixStrings
import com.rensarix.sdk.RensarixTheme
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.toCurrencyString

/**
 * The whole card is one click target, so onClick fires on a tap anywhere inside it, the image
 * included.
 */
@Composable
fun RensarixClaimRowView(
    claim: RensarixClaim,
    onClick: () -> Unit,
) {
    // The context is read once here and passed to every RensarixStrings call and to getStatusText,
    // so all labels come from the same resources.
    val context = LocalContext.current

    // widthIn(max = 500.dp) comes before fillMaxWidth, so the card fills narrow screens but stops
    // at 500dp on wide ones.
    Card(
        modifier =
            Modifier
                .widthIn(max = 500.dp)
                .fillMaxWidth()
                .height(140.dp)
                .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = Color(0xFFF2F2F7),
            ),
        elevation =
            CardDefaults.cardElevation(
                defaultElevation = 0.dp,
            ),
    ) {
        // Padding applies inside the 140dp card height, leaving 140 - 2 × 8 = 124dp of height for
        // the columns and the image.
        Row(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives this column whatever width is left after the 8dp spacer and the
            // 79dp image, or the full row when there is no image. SpaceBetween keeps the badge
            // block at the top and the name block at the bottom of the 124dp.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Box(
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(26.dp))
                                    .background(Color(0xFF404040))
                                    .padding(horizontal = 8.dp, vertical = 5.dp),
                        ) {
                            // The first "$" is literal text before the formatted amount. Both
                            // branches show the same amount, but claims with a gift card also get
                            // a trailing asterisk.
                            Text(
                                text = if (claim.giftCard != null) "$${claim.amount.toCurrencyString}*" else "$${claim.amount.toCurrencyString}",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(modifier = Modifier.weight(1f))
                        // When getStatusText returns null, nothing is drawn here and the row holds
                        // only the badge.
                        getStatusText(claim, context)?.let { statusText ->
                            Text(
                                text = statusText,
                                color = RensarixTheme.RENSARIX_ORANGE,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // This label is shown on every claim, whatever its used or expiry state.
                    Text(
                        text = RensarixStrings.complimentary(context),
                        color = RensarixTheme.RENSARIX_ORANGE,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // This is the bottom block, so the name, description and locality sit against the
                // lower edge of the card.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = claim.name,
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Blank descriptions, whether empty or whitespace only, are skipped so no
                    // empty line takes up height.
                    if (claim.description.isNotBlank()) {
                        Text(
                            text = claim.description,
                            color = Color.Gray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                    // The locality appears only when both company and location are non-null and
                    // the locality is not blank.
                    claim.company?.location?.let { location ->
                        if (location.locality.isNotBlank()) {
                            Text(
                                text = location.locality,
                                color = Color.Gray,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            // The claim's own image takes precedence. The gift card image is used only when
            // imageURL is null.
            val imageUrl = claim.imageURL ?: claim.giftCardImageURL
            // When both URLs are null, no image or spacer-side content is drawn, and the left
            // column spans the row.
            if (imageUrl != null) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = claim.name,
                    modifier = Modifier.width(79.dp).fillMaxHeight().clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * The branches are checked in order and the first match wins. A claim that is both used and
 * expired shows the used label, and a used value of null counts as not used.
 */
private fun getStatusText(claim: RensarixClaim, context: Context): String? {
    return when {
        claim.used == true -> RensarixStrings.used(context)
        claim.isExpired -> RensarixStrings.expired(context)
        // A countdown is built only for usable claims with a known expiry date. Usable claims with
        // no date fall through to the unused label below.
        claim.canUse && claim.expiresDate != null -> {
            val now = java.util.Date()
            // diff is the time left until expiry in milliseconds, measured against the current
            // clock at composition.
            val diff = claim.expiresDate!!.time - now.time
            // Covers expiry falling between the isExpired check and this clock read, and expiry
            // exactly now. Both are shown as expired, not as a countdown.
            if (diff <= 0) {
                RensarixStrings.expired(context)
            } else {
                // Each conversion truncates toward zero, and the checks run from largest unit to
                // smallest. For example, 90,000,000 ms (25 hours) gives days = 1 and so "1d".
                // 5,400,000 ms (90 minutes) gives days = 0 and hours = 1, so "1h". 30,000 ms gives
                // mins = 0, so "<1m".
                val days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(diff)
                val hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(diff)
                val mins = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(diff)
                when {
                    days > 0 -> "${RensarixStrings.expiresIn(context)} ${days}d"
                    hours > 0 -> "${RensarixStrings.expiresIn(context)} ${hours}h"
                    mins > 0 -> "${RensarixStrings.expiresIn(context)} ${mins}m"
                    else -> "${RensarixStrings.expiresIn(context)} <1m"
                }
            }
        }
        // Only usable claims without an expiry date reach this branch. Claims that are not used,
        // not expired and not usable get null, so no status is shown.
        claim.canUse -> RensarixStrings.unused(context)
        else -> null
    }
}
