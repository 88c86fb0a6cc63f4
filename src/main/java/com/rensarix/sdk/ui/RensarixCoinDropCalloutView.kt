/*
 * Shows a Compose callout for one coin drop: its amount, a live countdown, the distance to the
 * user, a claim button and a range hint. A coroutine keyed on the drop id replaces the `now` state
 * once a second, and that rebuilds the countdown text. Distance is measured from the user's
 * Location to a Location built from the drop's coordinates, converted to feet and compared with
 * the drop's claim radius to decide whether claiming is allowed. A tap on the button sets a local
 * claiming flag before it asks the map view model to claim, so the button disables and shows a
 * spinner.
 */
package com.rensarix.sdk.ui

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.models.RensarixCoinDrop
import com.rensarix.sdk.models.usesMetricSystem
import com.rensarix.sdk.viewmodels.RensarixMapViewModel
import java.util.Date
import kotlinx.coroutines.delay

@Composable
fun RensarixCoinDropCalloutView(
    coinDrop: RensarixCoinDrop,
    userLocation: Location?,
    mapVM: RensarixMapViewModel,
    isSheet: Boolean = false,
    onDismiss: () -> Unit
) {
    val theme = Rensarix.theme

    // Each new Date written here triggers recomposition, and that is what keys the countdown
    // below.
    var now        by remember { mutableStateOf(Date()) }
    // Remembered across recompositions, and within this composable only the claim tap writes it.
    var isClaiming by remember { mutableStateOf(false) }

    // Keyed on the drop id, so the ticker restarts when a different drop is shown and is cancelled
    // when the callout leaves composition.
    LaunchedEffect(coinDrop.id) {
        while (true) { delay(1000L); now = Date() }
    }

    val isExpired = coinDrop.isExpired

    // Recomputed on every tick. With 125 s left, diff is 125, m is 2 and s is 5, giving "02:05".
    // Integer division truncates, so 999 ms left gives 0 and shows "Expired", as does a null
    // expiry.
    val countdownText = remember(now) {
        val exp = coinDrop.expiresDate ?: return@remember "Expired"
        val diff = ((exp.time - now.time) / 1000).toInt()
        if (diff <= 0) "Expired"
        else {
            val m = diff / 60
            val s = diff % 60
            String.format("%02d:%02d", m, s)
        }
    }

    // distanceTo returns metres as a Float. The value is null when there is no user location,
    // which hides the distance badge.
    val distanceMeters = remember(userLocation, coinDrop) {
        userLocation?.distanceTo(Location("coinDrop").apply {
            latitude = coinDrop.latitude; longitude = coinDrop.longitude
        })?.toDouble()
    }

    // Converts metres to feet, so 30 m becomes about 98.4 ft.
    val distanceInFeet = distanceMeters?.times(3.28084)
    // A radius of zero or less means no limit, so the drop is in range even without a location.
    // Otherwise a missing location counts as out of range. With a 100 ft radius, a user 30 m (98.4
    // ft) away is in range.
    val isWithinRange  = if (coinDrop.distanceToClaimInFeet <= 0.0) true
                         else distanceInFeet != null && distanceInFeet <= coinDrop.distanceToClaimInFeet
    // Including isClaiming keeps the button disabled once a claim has started, which blocks repeat
    // taps.
    val canClaim       = !isExpired && isWithinRange && !isClaiming

    // The metric text converts the radius and truncates it, so 100 ft reads as 30 m (from 30.48).
    val tooFarText = if (!usesMetricSystem())
        "You must be within ${coinDrop.distanceToClaimInFeet.toInt()}ft to claim"
    else "You must be within ${(coinDrop.distanceToClaimInFeet * 0.3048).toInt()}m to claim"

    // The radius is converted to metres because formatDistance takes metres and chooses the
    // display unit itself.
    val minimumDistanceText = "Minimum Distance: ${formatDistance(coinDrop.distanceToClaimInFeet * 0.3048)}"

    val goldColor = Color(1.0f, 0.84f, 0.0f)

    // The sheet variant keeps only width and padding, while the floating variant draws its own
    // rounded, shadowed card on the theme background.
    val containerModifier = if (isSheet) {
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp)
    } else {
        Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(theme.cardBackgroundColor)
            .padding(horizontal = 20.dp, vertical = 16.dp)
    }

    Column(
        modifier           = containerModifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Amount row
        Row(
            modifier              = Modifier.fillMaxWidth(),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text       = "${coinDrop.amount}",
                color      = MaterialTheme.colorScheme.onSurface,
                fontSize   = 34.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(8.dp))
            RensarixCoinIconView(38)
        }

        Spacer(Modifier.height(14.dp))

        // Countdown
        Text(
            text       = if (isExpired) "Expired" else "Ends in: $countdownText",
            color      = if (isExpired) Color.Red else goldColor,
            fontSize   = 14.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(14.dp))

        // Distance badge
        if (distanceMeters != null) {
            Row(
                modifier = Modifier
                    .background(Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Filled.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(2.dp))
                Text(
                    text       = formatDistance(distanceMeters),
                    color      = MaterialTheme.colorScheme.onSurface,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // Claim button
        Button(
            onClick  = {
                if (canClaim) {
                    // Set before calling the view model, so the next recomposition disables the
                    // button and shows the spinner.
                    isClaiming = true
                    mapVM.claimCoinDrop(coinDrop)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled  = canClaim,
            shape    = RoundedCornerShape(12.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor         = theme.accentColor,
                disabledContainerColor = Color.Gray.copy(alpha = 0.4f)
            ),
            contentPadding = PaddingValues(vertical = 14.dp, horizontal = 0.dp)
        ) {
            if (isClaiming) {
                CircularProgressIndicator(
                    modifier    = Modifier.size(18.dp),
                    color       = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text       = if (isExpired) "Expired" else "Claim",
                color      = Color.White,
                fontWeight = FontWeight.SemiBold,
                style      = theme.bodyStyle
            )
        }

        // Warnings
        if (!isExpired && !isWithinRange) {
            // The out-of-range warning wins over the radius hint. With no location it asks for one
            // instead of quoting the radius.
            Spacer(Modifier.height(4.dp))
            Text(
                text  = if (userLocation == null) "Location required to claim" else tooFarText,
                color = theme.errorColor,
                style = theme.captionStyle
            )
        } else if (coinDrop.distanceToClaimInFeet > 0.0) {
            // Reached when the drop is in range or already expired, and shown only when a claim
            // radius exists.
            Spacer(Modifier.height(4.dp))
            Text(
                text  = minimumDistanceText,
                color = goldColor,
                style = theme.captionStyle
            )
        }
    }
}

/**
 * Takes metres. In imperial units it switches to miles at 5280 ft, so 2000 m (6561.7 ft) gives
 * "1.24 mi". In metric it switches to km at 1000 m, so 1500 m gives "1.50 km" and 850 m gives "850
 * m".
 */
private fun formatDistance(meters: Double): String {
    return if (!usesMetricSystem()) {
        val feet = meters * 3.28084
        if (feet >= 5280) String.format("%.2f mi", feet / 5280)
        else String.format("%.0f ft", feet)
    } else {
        if (meters >= 1000) String.format("%.2f km", meters / 1000)
        else String.format("%.0f m", meters)
    }
}
