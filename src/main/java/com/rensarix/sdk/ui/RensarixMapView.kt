/*
 * Draws the SDK's map screen in Compose. It reads location from a location manager and passes each
 * fix and each settled camera position to the map view model. It renders the view model's giveaway
 * pins and coin drops as Google Maps markers, using bitmap icons drawn by the two functions at the
 * top. Tapping a marker runs a selection handler that writes the remembered flags and holders in
 * the map view. Those flags decide whether a callout appears inline or in a bottom sheet, and
 * whether the reaction screen or the claim detail dialog covers the map. The view model's timers
 * start when the view enters composition, and the effect's dispose result is built from the view
 * model and the location manager.
 */
package com.rensarix.sdk.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberUpdatedMarkerState
import com.rensarix.sdk.R
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.RensarixStrings
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixCoinDrop
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.models.RensarixGiveawayPin
import com.rensarix.sdk.models.toCurrencyString
import com.rensarix.sdk.services.RensarixLocationManager
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel
import com.rensarix.sdk.viewmodels.RensarixMapViewModel

/** Create a bitmap descriptor for the coin marker */
private fun createCoinMarkerIcon(context: Context, heightPx: Int = 150): BitmapDescriptor {
    // Try cached icon, fall back to default resource
    val coinBitmap = Rensarix.cachedCoinIconData?.let { data ->
        runCatching { BitmapFactory.decodeByteArray(data, 0, data.size) }.getOrNull()
    } ?: runCatching {
        // The resource is used when there is no cached data, or when decoding it throws or returns
        // null, because decodeByteArray returns null for bytes it cannot decode.
        BitmapFactory.decodeResource(context.resources, R.drawable.yaycoin_center)
    }.getOrNull()

    // The resource decode can also fail, so a null bitmap here falls through to the yellow default
    // marker.
    if (coinBitmap != null) {
        // Width follows the source's aspect ratio at a fixed height. A 200 by 100 bitmap at the
        // default height of 150 becomes 300 by 150.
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
    // Every size is a unit count times 3 times scale. At scale 1 the card is 240 by 255 px, the
    // pointer is 24 px tall, the padding is 12 px and the corner radius is 255 × 0.12 = 30.6 px.
    val density = 3f * scale
    val cardWidth = (80 * density).toInt()
    val cardHeight = (85 * density).toInt()
    val triangleHeight = (8 * density).toInt()
    val padding = (4 * density)
    val cornerRadius = cardHeight * 0.12f

    // The bitmap is the card plus the pointer below it, 279 px tall at scale 1. The pointer's tip
    // ends at the bottom centre, which is the point a marker anchors to by default.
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
        // The triangle's base spans 5 units on each side of centre, 30 px wide at scale 1. Its tip
        // reaches the bitmap's bottom edge.
        moveTo(cardWidth / 2f - 5 * density, cardHeight.toFloat())
        lineTo(cardWidth / 2f, totalHeight.toFloat())
        lineTo(cardWidth / 2f + 5 * density, cardHeight.toFloat())
        close()
    }
    // The pointer uses the same white paint, so it joins the card without a seam.
    canvas.drawPath(trianglePath, bgPaint)

    // Draw amount text at top-left
    if (pin.amount > 0) {
        val amountText = "\$${pin.amount.toCurrencyString}"
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.BLACK
            textSize = 18 * density
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.LEFT
        }
        // drawText places its y at the baseline. At scale 1 the text is 54 px and its baseline is
        // 12 + 54 = 66 px.
        canvas.drawText(amountText, padding, padding + 18 * density, textPaint)
    }

    // Draw gift card image below the amount text (maintaining aspect ratio)
    val imgWidth = cardWidth - (2 * padding).toInt()
    // At scale 1 the image is 240 − 24 = 216 px wide and 216 × 53.98 / 85.6 ≈ 136 px tall.
    val imgHeight = (imgWidth * 53.98f / 85.6f).toInt()
    // The image is bottom-aligned inside the padding. At scale 1 its top is 255 − 12 − 136 = 107,
    // below the text baseline of 66.
    val imgTop = cardHeight - padding.toInt() - imgHeight

    if (giftCardBitmap != null) {
        // Center-crop the gift card image to fill the area
        val srcRatio = giftCardBitmap.width.toFloat() / giftCardBitmap.height
        val dstRatio = imgWidth.toFloat() / imgHeight
        // This is a centre crop to the slot's ratio, 216/136 ≈ 1.588 at scale 1. A 400 by 200
        // source (ratio 2) keeps a width of 317, starting at x = 41.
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

        // The cropped region is stretched to the exact slot size, so source resolution doesn't
        // change the card's layout.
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
        canvas.drawRoundRect(placeholderRect, 5 * density, 5 * density, placeholderPaint)
    }

    // Each call draws a new bitmap. Callers are expected to cache the descriptor rather than
    // redraw it on every composition.
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

/**
 * The SDK's map: giveaway pins and coin drops around the user, their callouts, claimed claims, the
 * reaction screen, the user's claims and the account link. [calloutStyle] shows callouts inline
 * over the map or in a sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RensarixMapView(
    calloutStyle: RensarixCalloutStyle = RensarixCalloutStyle.INLINE,
) {
    val context = LocalContext.current
    val theme = Rensarix.theme
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so pins, selection
    // and timers survive recomposition.
    val mapVM: RensarixMapViewModel = viewModel()
    // The location manager is kept only with plain remember. A recreated composition builds a new
    // one.
    val locationManager = remember { RensarixLocationManager(context) }
    // The saver restores the camera across recreation. The initializer runs only when there is no
    // saved state.
    val cameraPositionState = rememberSaveable(
        saver = CameraPositionState.Saver,
        init = RensarixMapCameraPositionInitializer(locationManager),
    )

    val userLocation by locationManager.userLocation.collectAsState()
    val locationPermissionGranted by locationManager.permissionGranted.collectAsState()
    val locationPrecise by locationManager.hasPreciseLocation.collectAsState()
    val locationAccess by locationManager.locationAccess.collectAsState()
    val giveawayPins by mapVM.giveawayPins.collectAsState()
    val coinDropPins by mapVM.coinDropPins.collectAsState()
    val coinBalance by mapVM.coinBalance.collectAsState()
    val errorMessage by mapVM.errorMessage.collectAsState()
    val selectedPin by mapVM.selectedPin.collectAsState()
    val selectedCoinDrop by mapVM.selectedCoinDrop.collectAsState()
    val goToUserPosition by mapVM.goToUserPosition.collectAsState()
    val coinIconVersion by mapVM.coinIconVersion.collectAsState()
    val isLoading by mapVM.isLoading.collectAsState()
    // Each fetch brings the coin settings, so they are read again whenever one ends.
    val yaycoinEnabled = remember(isLoading, coinBalance) { Rensarix.yaycoinEnabled }

    // These holders are owned by the map view. The handler objects below receive and mutate them,
    // and this function only reads them to decide what to show.
    val showClaimsSheet = remember { mutableStateOf(false) }
    val showAccountLink = remember { mutableStateOf(false) }
    val showCalloutSheet = remember { mutableStateOf(false) }
    val showCoinDropCalloutSheet = remember { mutableStateOf(false) }
    val claimedClaim = remember { mutableStateOf<RensarixClaim?>(null) }
    val hasInitialLocation = remember { mutableStateOf(false) }
    // The reaction screen appears only while both this id and reactGiveaway are non-null.
    val reactPendingClaimId = remember { mutableStateOf<Int?>(null) }
    val reactGiveaway = remember { mutableStateOf<RensarixGiveaway?>(null) }
    val reactClaimVM = remember { mutableStateOf<RensarixClaimViewModel?>(null) }

    // A permission missing from the result map counts as not granted, because the comparison is
    // with true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        locationManager.onPermissionsResult(
            result[Manifest.permission.ACCESS_FINE_LOCATION] == true,
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true,
        )
    }

    // Keyed on Unit, this runs once per entry into composition. Its last expression is the
    // effect's dispose result.
    DisposableEffect(Unit) {
        locationManager.checkAndStartLocationUpdates()
        // This reads the flow's current value directly, after the check above, rather than the
        // collected state, which may not have updated yet in this frame.
        if (locationManager.locationAccess.value == RensarixLocationManager.LocationAccessState.DENIED) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        }
        mapVM.startTimers()
        MapDisposable(mapVM, locationManager)
    }

    // The first fix moves the camera there once; every fix goes to the view model for the fetch.
    LaunchedEffect(userLocation) {
        // A null location does nothing.
        val location = userLocation ?: return@LaunchedEffect
        mapVM.setUserLocation(location)
        // The flag is set before the animation. If a newer fix restarts this effect mid-animation,
        // the first move is not retried.
        if (!hasInitialLocation.value) {
            hasInitialLocation.value = true
            animateToLocation(cameraPositionState, location)
        }
    }

    // Until the map has a projection, the span is the view model's default of 0.01 degrees.
    LaunchedEffect(cameraPositionState.isMoving) {
        // This runs when movement stops, and also on first composition, because isMoving starts
        // false. The spans are north-east minus south-west in degrees.
        if (!cameraPositionState.isMoving) {
            val bounds = cameraPositionState.projection?.visibleRegion?.latLngBounds
            mapVM.regionDidChange(
                cameraPositionState.position.target,
                bounds?.let { it.northeast.latitude - it.southwest.latitude } ?: 0.01,
                bounds?.let { it.northeast.longitude - it.southwest.longitude } ?: 0.01,
            )
        }
    }

    LaunchedEffect(goToUserPosition) {
        // The flag is cleared before animating so a later request can turn it true again. The
        // target is the view model's camera position, not userLocation.
        if (goToUserPosition) {
            mapVM.clearGoToUser()
            cameraPositionState.animate(CameraUpdateFactory.newCameraPosition(mapVM.cameraPosition.value))
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The blue location dot is enabled only with permission. The built-in location button is
        // off, and the IconButton below replaces it.
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState,
            properties = MapProperties(
                isMyLocationEnabled = locationPermissionGranted,
                mapStyleOptions = theme.mapStyleOptions,
            ),
            uiSettings = MapUiSettings(myLocationButtonEnabled = false),
        ) {
            // key(pin.id) ties each marker's remembered icon state to its pin when the list is
            // reordered or shrinks.
            giveawayPins.forEach { pin ->
                key(pin.id) {
                    GiveawayMarker(
                        pin = pin,
                        isSelected = selectedPin?.id == pin.id,
                        onClick = RensarixMarkerSelectPin(
                            mapVM, pin, calloutStyle, claimedClaim, showCoinDropCalloutSheet, showCalloutSheet,
                        ),
                    )
                }
            }
            // One descriptor is shared by all coin markers. It is rebuilt only when
            // coinIconVersion changes, so a newly cached coin image takes effect.
            val coinIcon = remember(coinIconVersion) { createCoinMarkerIcon(context) }
            coinDropPins.forEach { coinDrop ->
                key(coinDrop.id) {
                    // The name is fully qualified because the imported Marker is the Maps model
                    // type used in click callbacks.
                    com.google.maps.android.compose.Marker(
                        state = rememberUpdatedMarkerState(coinDrop.coordinate),
                        icon = coinIcon,
                        onClick = RensarixMarkerSelectCoinDrop(
                            mapVM, coinDrop, calloutStyle, claimedClaim, showCalloutSheet, showCoinDropCalloutSheet,
                        ),
                    )
                }
            }
        }

        // Top overlays: claims button, error, location banners.
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier
                    .align(Alignment.End)
                    .background(theme.cardBackgroundColor, RoundedCornerShape(theme.buttonCornerRadius))
                    .clickable { showClaimsSheet.value = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(RensarixStrings.claims(context), color = theme.textColor, style = theme.secondaryStyle)
                // The balance and coin icon appear only when coins are enabled. The claims label
                // appears either way.
                if (yaycoinEnabled) {
                    Spacer(Modifier.width(8.dp))
                    Text(coinBalance.toString(), color = theme.textColor, style = theme.secondaryStyle)
                    RensarixCoinIconView(size = 20)
                }
            }
            errorMessage?.let { message ->
                MapBanner(message, theme.errorColor)
            }
            // A denied state shows a tappable banner that opens settings. The imprecise banner
            // shows only when permission is granted but precise location is not.
            if (locationAccess == RensarixLocationManager.LocationAccessState.DENIED) {
                MapBanner(RensarixStrings.locationDenied(context), theme.errorColor) {
                    RensarixLocationManager.openSettings(context)
                }
            } else if (locationPermissionGranted && !locationPrecise) {
                MapBanner(RensarixStrings.impreciseLocation(context), theme.secondaryTextColor)
            }
        }

        Text(
            RensarixStrings.poweredBy(context),
            color = theme.secondaryTextColor,
            style = theme.captionStyle,
            modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
        )
        // userLocation may be null. The camera moves only through the goToUserPosition effect
        // above.
        IconButton(
            onClick = { mapVM.centerOnUser(userLocation) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp)
                .background(theme.cardBackgroundColor, RoundedCornerShape(theme.buttonCornerRadius)),
        ) {
            Icon(Icons.Filled.MyLocation, contentDescription = RensarixStrings.centerOnUser(context), tint = theme.accentColor)
        }

        // Callouts: inline over the bottom of the map, or in a sheet.
        val inlineModifier = Modifier.align(Alignment.BottomCenter).padding(12.dp)
        // Inline callouts show whenever a pin is selected. Sheet callouts also need
        // showCalloutSheet, which the selection and dismiss handlers set.
        selectedPin?.let { pin ->
            val onDismiss = RensarixCalloutSheetDismiss(mapVM, showCalloutSheet)
            // One lambda serves both the inline and the sheet callout, so both get the same
            // handlers and differ only in isSheet.
            val callout = @Composable { isSheet: Boolean ->
                RensarixCalloutView(
                    pin = pin,
                    userLocation = userLocation,
                    mapVM = mapVM,
                    isSheet = isSheet,
                    onDismiss = onDismiss,
                    onClaimed = RensarixClaimSelectHandler(showCalloutSheet, claimedClaim),
                    onReactToClaim = RensarixReactClaimHandler(showCalloutSheet, reactPendingClaimId, reactGiveaway, reactClaimVM),
                )
            }
            if (calloutStyle == RensarixCalloutStyle.INLINE) {
                Box(inlineModifier) { callout(false) }
            } else if (showCalloutSheet.value) {
                ModalBottomSheet(onDismissRequest = onDismiss) { callout(true) }
            }
        }
        // This follows the same inline-or-sheet rule as the pin callout, gated by its own sheet
        // flag.
        selectedCoinDrop?.let { coinDrop ->
            val onDismiss = RensarixCoinDropCalloutDismiss(mapVM, showCoinDropCalloutSheet)
            if (calloutStyle == RensarixCalloutStyle.INLINE) {
                Box(inlineModifier) {
                    RensarixCoinDropCalloutView(coinDrop, userLocation, mapVM, false, onDismiss)
                }
            } else if (showCoinDropCalloutSheet.value) {
                ModalBottomSheet(onDismissRequest = onDismiss) {
                    RensarixCoinDropCalloutView(coinDrop, userLocation, mapVM, true, onDismiss)
                }
            }
        }

        // The reaction screen is drawn last in the Box on a black background, so it covers the
        // map, the overlays and any inline callout.
        val pendingClaimId = reactPendingClaimId.value
        val giveaway = reactGiveaway.value
        if (pendingClaimId != null && giveaway != null) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                RensarixReactToClaimView(
                    giveaway = giveaway,
                    pendingClaimId = pendingClaimId,
                    onClaimed = ClaimCallback(reactPendingClaimId, reactGiveaway, reactClaimVM, claimedClaim),
                    onCancel = CancelClaimCallback(reactClaimVM, reactPendingClaimId, reactGiveaway),
                )
            }
        }
    }

    // This dialog shows whenever claimedClaim is set, whether by a callout, a marker handler or
    // the reaction screen. Closing it goes through ClearSelectionCallback with the view model and
    // the callout sheet flag.
    claimedClaim.value?.let { claim ->
        val onClose = ClearSelectionCallback(mapVM, claimedClaim, showCalloutSheet)
        Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.White)) {
                RensarixClaimDetailView(claim = claim, onDismiss = onClose)
            }
        }
    }

    // The account link entry is passed only when linking is enabled. Otherwise null is passed.
    if (showClaimsSheet.value) {
        val onDismiss = RensarixClaimsSheetDismiss(showClaimsSheet)
        ModalBottomSheet(onDismissRequest = onDismiss) {
            RensarixClaimsListView(
                onDismiss = onDismiss,
                onAccountLink = if (Rensarix.accountLinkingEnabled) ({ showAccountLink.value = true }) else null,
            )
        }
    }
    // This dialog is independent of the claims sheet, so both flags can be true at once.
    if (showAccountLink.value) {
        Dialog(
            onDismissRequest = { showAccountLink.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            AccountLinkView(onDismiss = { showAccountLink.value = false })
        }
    }
}

/** A giveaway's marker: its gift card icon once loaded, the larger one while selected. */
@Composable
private fun GiveawayMarker(
    pin: RensarixGiveawayPin,
    isSelected: Boolean,
    onClick: (Marker) -> Boolean,
) {
    // Both holders are keyed on pin, so a changed pin value starts over with no icon until the
    // loader fills them again.
    val pinIcon = remember(pin) { mutableStateOf<BitmapDescriptor?>(null) }
    val pinIconSelected = remember(pin) { mutableStateOf<BitmapDescriptor?>(null) }
    // A null icon makes the marker draw the default Google marker until loading completes.
    LaunchedEffect(pin) { RensarixPinIconLoader(pin, pinIcon, pinIconSelected).load() }
    com.google.maps.android.compose.Marker(
        state = rememberUpdatedMarkerState(pin.coordinate),
        icon = if (isSelected) pinIconSelected.value else pinIcon.value,
        zIndex = if (isSelected) 1f else 0f,
        onClick = onClick,
    )
}

/** A one-line note over the map; tappable when [onClick] is given. */
@Composable
private fun MapBanner(text: String, color: Color, onClick: (() -> Unit)? = null) {
    // The modifier order puts background before clickable and clickable before padding, so the tap
    // area and the rounded background cover the padded text.
    val theme = Rensarix.theme
    Text(
        text,
        color = color,
        style = theme.secondaryStyle,
        modifier = Modifier
            .fillMaxWidth()
            .background(theme.cardBackgroundColor, RoundedCornerShape(theme.buttonCornerRadius))
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(12.dp),
    )
}
