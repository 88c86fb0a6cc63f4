/*
 * Renders a giveaway's claim control in Compose, picking one display state from view-model flows,
 * caller flags and the giveaway's own properties. RensarixClaimButton collects claimSuccess,
 * currentClaim, isClaiming and error from RensarixClaimViewModel and works out whether the user is
 * outside the claim radius. It then walks a `when` in priority order, so the first matching case
 * decides what is drawn. Tappable states pass taps to the view model's claim or
 * createPendingClaim, and a fresh successful claim is reported through onClaimed.
 * ClaimButtonContainer draws the shared rounded bar, ReasonText draws the grey hint for blocked
 * states, and any view-model error is shown beneath whichever state appears.
 */
package com.rensarix.sdk.ui

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.RensarixStrings
import com.rensarix.sdk.models.GiveawayCondition
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.models.usesMetricSystem
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel
import kotlin.math.round

/**
 * Background shared by the two claimed states, so a claim made just now and an earlier claim look
 * the same.
 */
private val NavyColor = Color(0xFF212847)

/**
 * canClaim, didClaimed, cannotClaimReason and cannotClaimMessage come from the caller, but the
 * view model's own success state outranks them. A claim made in this session therefore shows as
 * claimed before the caller's flags catch up.
 */
@Composable
fun RensarixClaimButton(
    giveaway: RensarixGiveaway,
    claimVM: RensarixClaimViewModel,
    canClaim: Boolean = true,
    didClaimed: Boolean = false,
    cannotClaimReason: String? = null,
    cannotClaimMessage: String? = null,
    userLocation: Location? = null,
    onClaimed: (RensarixClaim) -> Unit,
) {
    val context = LocalContext.current
    val theme = Rensarix.theme
    val claimSuccess by claimVM.claimSuccess.collectAsState()
    val currentClaim by claimVM.currentClaim.collectAsState()
    val isClaiming by claimVM.isClaiming.collectAsState()
    val error by claimVM.error.collectAsState()

    val userId = Rensarix.userId
    val isExpired = giveaway.isExpired
    val isFull = giveaway.isFull
    val isClaimable = giveaway.isClaimable
    val condition = giveaway.condition

    // Recomputed only when userLocation or giveaway changes. A limit of zero or less means no
    // distance rule, so the result is false. A missing user location or giveaway location counts
    // as too far. distanceBetween writes metres into results[0]. For example, 100 m becomes 328.08
    // ft, which exceeds a 300 ft limit, so the result is true.
    val isTooFar = remember(userLocation, giveaway) {
        if (giveaway.distanceToClaimInFeet <= 0) false
        else if (userLocation != null && giveaway.location != null) {
            val coord = giveaway.location.coordinate()
            val results = FloatArray(1)
            Location.distanceBetween(
                userLocation.latitude, userLocation.longitude,
                coord.latitude, coord.longitude, results,
            )
            val distanceInFeet = results[0] * 3.28084f
            distanceInFeet > giveaway.distanceToClaimInFeet
        } else true
    }

    // Formats the giveaway's claim distance limit for the "Get within" hint.
    val tooFarDistanceText = remember(giveaway) {
        // Example: a 500 ft limit gives "500ft" in imperial units. In metric units, 500 / 3.28084
        // ≈ 152.4, which rounds to "152m". kotlin.math.round sends exact halves to the even
        // neighbour.
        if (!usesMetricSystem()) {
            val feet = round(giveaway.distanceToClaimInFeet).toInt()
            "${feet}ft"
        } else {
            val m = round(giveaway.distanceToClaimInFeet / 3.28084).toInt()
            "${m}m"
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Branch order decides which message wins when several conditions hold at once. For
        // example, an expired giveaway that also has a cannotClaimReason shows that reason, not
        // "ended". The distance check runs only after every availability check has passed.
        // Reordering these cases changes what users see.
        when {
            // Both values are needed. If claimSuccess is true but currentClaim is still null,
            // control falls through to the later cases.
            claimSuccess && currentClaim != null -> {
                // Claimed just now
                ClaimButtonContainer(backgroundColor = NavyColor, onClick = null) {
                    Text(
                        RensarixStrings.claimedBang(context),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Keyed on currentClaim, so onClaimed fires once per distinct claim object, not on
                // every recomposition. It fires again if a different claim arrives, or if this
                // branch leaves the composition and comes back.
                LaunchedEffect(currentClaim) {
                    currentClaim?.let { onClaimed(it) }
                }
            }

            // An "already_claimed" reason is treated like didClaimed. The user sees the check mark
            // instead of the grey blocked bar that other reasons get.
            didClaimed || cannotClaimReason == "already_claimed" -> {
                ClaimButtonContainer(backgroundColor = NavyColor, onClick = null) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.Check, contentDescription = null,
                            modifier = Modifier.size(18.dp), tint = Color.White,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            RensarixStrings.alreadyClaimed(context),
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // With no signed-in user, only a hint is shown, with no button. This case is checked
            // before any claim reason or expiry state.
            userId == null -> {
                ReasonText(RensarixStrings.signIn(context))
            }

            // onClick is null, so this bar is drawn at 0.4 alpha and cannot be tapped. The
            // caller's message appears below it, falling back to the generic unavailable text.
            cannotClaimReason != null -> {
                // Claim blocked for a given reason
                ClaimButtonContainer(backgroundColor = Color.Gray.copy(alpha = 0.4f), onClick = null) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The cost and coin icon appear only for paid giveaways. A cost of zero
                        // shows just the claim label.
                        if (giveaway.claimCostInCoins > 0) {
                            Text(
                                giveaway.claimCostInCoins.toString(),
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            RensarixCoinIconView(size = 20)
                            Spacer(Modifier.width(4.dp))
                        }
                        Text(
                            RensarixStrings.claim(context),
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    cannotClaimMessage ?: RensarixStrings.unavailable(context),
                    color = theme.errorColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            isExpired -> {
                ReasonText(RensarixStrings.ended(context))
            }

            isFull -> {
                ReasonText(RensarixStrings.full(context))
            }

            !isClaimable -> {
                ReasonText(RensarixStrings.unavailable(context))
            }

            // Reached only when every availability check above has passed. The hint uses the limit
            // already formatted in the user's unit system.
            isTooFar -> {
                ReasonText("Get within $tooFarDistanceText")
            }

            // In reaction mode, a tap starts a pending claim through createPendingClaim instead of
            // claiming directly. This branch is only offered when canClaim is true.
            canClaim && condition == GiveawayCondition.CLAIM_WITH_REACTION -> {
                // Reaction-required mode
                ClaimButtonContainer(
                    backgroundColor = theme.claimButtonColor,
                    onClick = { if (!isClaiming) claimVM.createPendingClaim(giveaway) },
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // While a request is in flight, a spinner replaces the label. Taps are
                        // also ignored through the isClaiming guard in onClick, which prevents
                        // duplicate requests.
                        if (isClaiming) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = theme.claimButtonTextColor,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            if (giveaway.claimCostInCoins > 0) {
                                Text(
                                    giveaway.claimCostInCoins.toString(),
                                    color = theme.claimButtonTextColor,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                RensarixCoinIconView(size = 20)
                                Spacer(Modifier.width(4.dp))
                            }
                            Icon(
                                Icons.Filled.CameraAlt, contentDescription = null,
                                modifier = Modifier.size(18.dp), tint = theme.claimButtonTextColor,
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                RensarixStrings.reactButton(context),
                                color = theme.claimButtonTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }

            // The standard claim bar uses the same in-flight guard, calling claim only when
            // isClaiming is false.
            canClaim -> {
                // Standard claim
                ClaimButtonContainer(
                    backgroundColor = theme.claimButtonColor,
                    onClick = { if (!isClaiming) claimVM.claim(giveaway) },
                ) {
                    if (isClaiming) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = theme.claimButtonTextColor,
                            strokeWidth = 2.dp,
                        )
                    } else if (giveaway.claimCostInCoins > 0) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                giveaway.claimCostInCoins.toString(),
                                color = theme.claimButtonTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            RensarixCoinIconView(size = 20)
                            Spacer(Modifier.width(4.dp))
                            Text(
                                RensarixStrings.claim(context),
                                color = theme.claimButtonTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    } else {
                        Text(
                            RensarixStrings.claim(context),
                            color = theme.claimButtonTextColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // For paid giveaways, a note below the bar explains the coin exchange, using the
                // configured coin name.
                if (giveaway.claimCostInCoins > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        RensarixStrings.exchangeCoin(context, giveaway.claimCostInCoins, Rensarix.coinName),
                        color = theme.secondaryTextColor.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            else -> {
                // Reached when canClaim is false and no earlier case matched.
                ReasonText(RensarixStrings.unavailable(context))
            }
        }

        // Error message
        error?.let { message ->
            Spacer(Modifier.height(8.dp))
            // Shown under whichever state was chosen above, so an error can appear together with a
            // button or a hint.
            Text(
                message,
                color = theme.errorColor,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }
}

/**
 * Draws a full-width, 50 dp row with 12 dp rounded corners. Clipping happens before the background
 * is applied, so the colour follows the rounded shape. The click modifier is added only when
 * onClick is non-null, so a null handler leaves the bar untappable with no ripple.
 */
@Composable
private fun ClaimButtonContainer(
    backgroundColor: Color,
    onClick: (() -> Unit)?,
    content: @Composable RowScope.() -> Unit,
) {
    val modifier = Modifier
        .fillMaxWidth()
        .height(50.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(backgroundColor)
        .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Draws a grey, centred, padded line of text in place of a button, for states where no action is
 * possible.
 */
@Composable
private fun ReasonText(text: String) {
    Text(
        text,
        color = Color.Gray,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
    )
}
