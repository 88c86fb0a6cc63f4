/*
 * Renders a giveaway pin's callout: a 9:16 media tile beside distance, amount, name, description,
 * entry progress and a live countdown, then a claim area, plus an optional bottom sheet with
 * dates, description and rules. The map view model supplies the loaded giveaway detail and the
 * claim eligibility flows. A claim view model is reset whenever the pin id changes and exposes a
 * pending claim id, which is forwarded to onReactToClaim together with the loaded giveaway. The
 * claim button replaces the spinner only once detail loading has finished and a giveaway is
 * selected. Two private helpers turn the expiry date and the distance into display text.
 */
package com.rensarix.sdk.ui

import android.location.Location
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.RensarixStrings
import com.rensarix.sdk.RensarixTheme
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.models.RensarixGiveawayPin
import com.rensarix.sdk.models.toCurrencyString
import com.rensarix.sdk.models.usesMetricSystem
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel
import com.rensarix.sdk.viewmodels.RensarixMapViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.round
import kotlinx.coroutines.delay

/**
 * Callout card for a giveaway pin, shown inline or inside a sheet ([isSheet]).
 * Shows a loading indicator until the full giveaway detail is loaded, then the claim button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RensarixCalloutView(
    pin: RensarixGiveawayPin,
    userLocation: Location?,
    mapVM: RensarixMapViewModel,
    isSheet: Boolean = false,
    onDismiss: () -> Unit = {},
    onClaimed: ((RensarixClaim) -> Unit)? = null,
    onReactToClaim: ((claimId: Int, giveaway: RensarixGiveaway, claimVM: RensarixClaimViewModel) -> Unit)? = null
) {
    // Needed by the string helpers that build the localized entries-left and ended labels.
    val context = LocalContext.current
    val theme = Rensarix.theme
    val accentColor = theme.accentColor
    // Set by the info button and cleared by the sheet's dismiss request; remember has no key, so
    // the flag survives a change of pin while this composable stays in composition.
    var showDetailSheet by remember { mutableStateOf(false) }
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // claim view model is reused across pins; this is why its state is reset when pin.id changes.
    val claimVM: RensarixClaimViewModel = viewModel()
    val pendingClaimId by claimVM.pendingClaimId.collectAsState()

    // Reset claim state whenever a new pin is selected
    LaunchedEffect(pin.id) {
        claimVM.resetClaimState()
    }

    // Runs whenever pendingClaimId changes. It reads selectedGiveaway.value directly because the
    // collected state is declared further down. The handler fires only when both the claim id and
    // the giveaway are non-null; otherwise the event is skipped until pendingClaimId changes
    // again.
    LaunchedEffect(pendingClaimId) {
        val claimId = pendingClaimId
        val gw = mapVM.selectedGiveaway.value
        if (claimId != null && gw != null) {
            onReactToClaim?.invoke(claimId, gw, claimVM)
        }
    }
    // Each flow is collected as Compose state, so any emission recomposes the card with the new
    // detail and eligibility values.
    val selectedGiveaway by mapVM.selectedGiveaway.collectAsState()
    val isLoadingDetail by mapVM.isLoadingDetail.collectAsState()
    val canClaim by mapVM.canClaim.collectAsState()
    val didClaimed by mapVM.didClaimed.collectAsState()
    val cannotClaimReason by mapVM.cannotClaimReason.collectAsState()
    val cannotClaimMessage by mapVM.cannotClaimMessage.collectAsState()

    // Recomputed only when userLocation or pin changes. Location.distanceTo gives meters as a
    // Float; with no user location the value is null and the distance chip is hidden.
    val distance = remember(userLocation, pin) {
        userLocation?.let { loc ->
            val pinLocation = Location("pin")
            pinLocation.latitude = pin.latitude
            pinLocation.longitude = pin.longitude
            loc.distanceTo(pinLocation)
        }
    }

    // For example, 850.4 m under metric gives "850m" and 1234 m gives "1.2 km"; see
    // formatDistance.
    val distanceText = remember(distance) {
        distance?.let { formatDistance(it) }
    }

    // Seeded once from the expiry date; the effect below keeps it current.
    var timeRemainingText by remember { mutableStateOf(formatRelativeTime(pin.expiresDate)) }
    // Refreshes the countdown once per second. The loop never exits by itself and stops only when
    // the coroutine is cancelled, which happens when pin.id changes or the callout leaves
    // composition.
    LaunchedEffect(pin.id) {
        while (true) {
            delay(1000)
            timeRemainingText = formatRelativeTime(pin.expiresDate)
        }
    }

    // Share of entries already taken, used as the width fraction of the progress fill; e.g. 3 of
    // 10 gives 0.3. A maxEntries of zero yields 0f instead of dividing by zero.
    val entryRatio = remember(pin) {
        if (pin.maxEntries > 0) pin.currentEntries.toFloat() / pin.maxEntries else 0f
    }

    // The standalone card draws its own shadow, rounded clip and card background; the sheet
    // variant only fills the width.
    val modifier = if (isSheet) {
        Modifier.fillMaxWidth()
    } else {
        Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(theme.cardBackgroundColor)
    }

    Column(modifier = modifier) {
        // Top section: media + content (260dp tall)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Media (9:16)
            Box(
                modifier = Modifier
                    .width(260.dp * 9f / 16f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.LightGray.copy(alpha = 0.2f))
            ) {
                // Falls back from the largest available rendition to smaller ones, then to the
                // gift card image.
                val imageUrl = pin.mediumLarge ?: pin.mediumMedium ?: pin.mediumThumb ?: pin.giftCardImageURL
                // isVideo comes from the loaded detail, so until detail arrives the media is shown
                // as an image.
                val videoUrl = pin.mediumLarge ?: pin.giftCardImageURL
                val isVideo = selectedGiveaway?.isVideo ?: false

                RensarixMediaView(
                    imageUrl = imageUrl,
                    videoUrl = videoUrl,
                    isVideo = isVideo,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Content
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(horizontal = 6.dp, vertical = 6.dp)
            ) {
                // Top row: distance + amount badge
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Distance
                    if (distanceText != null) {
                        // Distance chip, present only when a user location produced a distance.
                        Row(
                            modifier = Modifier
                                .background(Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Filled.LocationOn, null,
                                Modifier.size(10.dp),
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                            Spacer(Modifier.width(2.dp))
                            Text(
                                text = distanceText,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }

                    // Weighted spacer pushes the amount badge to the right edge whether or not the
                    // distance chip is shown.
                    Spacer(Modifier.weight(1f))

                    // Amount badge
                    Text(
                        text = "$${pin.amount.toCurrencyString}",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        modifier = Modifier
                            .background(
                                Color(0xFF404040),
                                RoundedCornerShape(26.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 5.dp)
                    )
                }

                // This spacer and the one after the description share the leftover height equally,
                // centering the name and description between the top row and the bottom rows.
                Spacer(Modifier.weight(1f))

                // Pin name
                Text(
                    text = pin.name,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )

                // Description
                if (pin.description.isNotEmpty()) {
                    Text(
                        text = pin.description,
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        maxLines = 5,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Spacer(Modifier.weight(1f))

                // Entry progress bar
                if (pin.maxEntries > 1) {
                    // Shown only when more than one entry is allowed. The track is the accent
                    // orange at 60% alpha, and the inner box fills entryRatio of its width; with 3
                    // of 10 entries, 30% is filled.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(20.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(RensarixTheme.RENSARIX_ORANGE.copy(alpha = 0.6f))
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(entryRatio)
                                .background(RensarixTheme.RENSARIX_ORANGE, RoundedCornerShape(4.dp))
                        )
                        // Label is overlaid on both layers, anchored to the start.
                        Text(
                            text = RensarixStrings.entriesLeft(context, pin.entriesLeft),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White,
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(start = 10.dp)
                        )
                    }
                }

                // Bottom row: time remaining + info button
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The countdown text is null when the pin has no expiry date or that moment
                    // has passed, so an unexpired pin without a date shows no chip. The !! below
                    // depends on this check, since a delegated state property cannot be
                    // smart-cast.
                    if (!pin.isExpired && timeRemainingText != null) {
                        Row(
                            modifier = Modifier
                                .background(Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "\u23F1",
                                fontSize = 10.sp
                            )
                            Spacer(Modifier.width(2.dp))
                            Text(
                                text = timeRemainingText!!,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    } else if (pin.isExpired) {
                        Row(
                            modifier = Modifier
                                .background(Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = RensarixStrings.ended(context),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }

                    // Pushes the info button to the right edge.
                    Spacer(Modifier.weight(1f))

                    // Info button
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .background(Color.Gray.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                            .clickable { showDetailSheet = true },
                        contentAlignment = Alignment.Center
                    ) {
                        // Opens the detail sheet by setting showDetailSheet in the clickable
                        // above.
                        Icon(
                            Icons.Outlined.Info, "Details",
                            Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        }

        // Bottom: claim button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .padding(bottom = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The spinner covers both an in-flight detail request and the case where no giveaway
            // is selected yet.
            when {
                isLoadingDetail || selectedGiveaway == null -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = accentColor,
                            strokeWidth = 2.dp
                        )
                    }
                }
                else -> {
                    // The !! holds because the branch above already handles null; the delegated
                    // state cannot be smart-cast. The wrapper lets a null onClaimed callback be
                    // ignored.
                    RensarixClaimButton(
                        giveaway = selectedGiveaway!!,
                        claimVM = claimVM,
                        canClaim = canClaim,
                        didClaimed = didClaimed,
                        cannotClaimReason = cannotClaimReason,
                        cannotClaimMessage = cannotClaimMessage,
                        userLocation = userLocation,
                        onClaimed = { claim -> onClaimed?.invoke(claim) }
                    )
                }
            }
        }
    }

    // Detail modal
    if (showDetailSheet) {
        // Swiping down or tapping outside calls onDismissRequest, which clears the flag and
        // removes the sheet.
        ModalBottomSheet(
            onDismissRequest = { showDetailSheet = false },
            dragHandle = { BottomSheetDefaults.DragHandle() }
        ) {
            // Remembered so the formatter is built once per sheet composition; month and day names
            // follow the device locale.
            val dateFormat = remember { SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a", Locale.getDefault()) }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each date line is shown only when the pin carries that date.
                pin.startsDate?.let { startDate ->
                    Text(
                        text = "Drop: ${dateFormat.format(startDate)}",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
                pin.expiresDate?.let { expiresDate ->
                    Text(
                        text = "Removal: ${dateFormat.format(expiresDate)}",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )
                }

                // Description and rules come from the loaded detail, so they appear only after
                // selectedGiveaway is set, and each only when non-empty.
                selectedGiveaway?.let { giveaway ->
                    if (giveaway.description.isNotEmpty()) {
                        Text(
                            text = giveaway.description,
                            fontSize = 14.sp
                        )
                    }
                    if (giveaway.rules.isNotEmpty()) {
                        Text(
                            text = "Rules",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(text = giveaway.rules, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Returns null when there is no date or it is not in the future, which hides the countdown chip.
 * The remaining milliseconds are split into days, hours, minutes and seconds by integer division.
 * For example 93,784,000 ms is 93,784 s, giving 1 day, 2 hr, 3 min and 4 s, so the output is "1
 * days, 2 hr".
 */
private fun formatRelativeTime(date: Date?): String? {
    if (date == null) return null
    val now = Date()
    if (now >= date) return null

    val diffMs = date.time - now.time
    val totalSeconds = diffMs / 1000
    val days = totalSeconds / 86400
    val hours = (totalSeconds % 86400) / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60

    return when {
        days > 0 -> "${days} days, ${hours} hr"
        hours > 0 -> "${hours} hr, ${minutes} min"
        // Under an hour, the format is minutes and zero-padded seconds; 125 s gives "2:05" and 42
        // s gives "0:42".
        minutes > 0 -> String.format("%d:%02d", minutes, seconds)
        else -> String.format("0:%02d", seconds)
    }
}

/**
 * Picks metric or imperial through usesMetricSystem. Metric below 1000 m rounds to whole meters,
 * otherwise one decimal in km. Imperial converts at 1609.34 m per mile and shows feet below 0.1
 * mi, about 161 m; for example 100 m is 0.062 mi and gives "328ft", and 2000 m gives "1.2 mi".
 */
private fun formatDistance(meters: Float): String {
    val locale = Locale.getDefault()
    return if (usesMetricSystem()) {
        if (meters < 1000) "${round(meters).toInt()}m"
        else String.format(locale, "%.1f km", meters / 1000)
    } else {
        val miles = meters / 1609.34f
        if (miles < 0.1f) "${round(meters * 3.28084f).toInt()}ft"
        else String.format(locale, "%.1f mi", miles)
    }
}
