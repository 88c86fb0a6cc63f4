package com.rensarix.sdk.services

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Location provider built on `FusedLocationProviderClient`.
 *
 * Call [checkAndStartLocationUpdates] to begin receiving updates and
 * [stopUpdating] to end them. Updates are pushed to the backend, throttled
 * by time and distance.
 */
class RensarixLocationManager(
    private val context: Context,
) {
    private val _locationAccess = MutableStateFlow(
        LocationAccessState.UNKNOWN,
    )
    val locationAccess: StateFlow<LocationAccessState> = _locationAccess.asStateFlow()

    private val _permissionGranted = MutableStateFlow(false)
    val permissionGranted: StateFlow<Boolean> = _permissionGranted.asStateFlow()

    private val _userLocation = MutableStateFlow<Location?>(null)
    /** Latest known location, or `null` if not yet available. */
    val userLocation: StateFlow<Location?> = _userLocation.asStateFlow()

    /**
     * Starts as true until a permission check or result says otherwise.
     */
    private val _hasPreciseLocation = MutableStateFlow(true)
    /**
     * Whether the user granted approximate (coarse) or precise (fine) location.
     * Updated when the permission result comes back.
     */
    val hasPreciseLocation: StateFlow<Boolean> = _hasPreciseLocation.asStateFlow()

    /** Alias for [hasPreciseLocation]. */
    fun isPrecise(): StateFlow<Boolean> = hasPreciseLocation

    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    private var locationCallback: LocationCallback? = null

    // ── Broadcast to backend ──────────────────────────────────────────
    private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lastPushedLocation: Location? = null
    /**
     * Zero means the first fix always passes the time check in maybePushLocation.
     */
    private var lastPushedAtMs: Long = 0L
    private val minPushIntervalMs: Long = 60_000L // 60 seconds
    private val minPushDistanceM: Float = 100f    // 100 metres

    // ── Permission state ────────────────────────────────────────────────────

    enum class LocationAccessState { UNKNOWN, DENIED, GRANTED }

    /**
     * Check if location permission is already granted and start updates if so.
     * Safe to call multiple times.
     */
    @SuppressLint("MissingPermission")
    fun checkAndStartLocationUpdates() {
        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

        if (hasFine) {
            _locationAccess.value = LocationAccessState.GRANTED
            _permissionGranted.value = true
            _hasPreciseLocation.value = true
            startLocationUpdates()
        } else if (hasCoarse) {
            _locationAccess.value = LocationAccessState.GRANTED
            _permissionGranted.value = true
            _hasPreciseLocation.value = false
            startLocationUpdates()
        } else {
            _locationAccess.value = LocationAccessState.DENIED
            _permissionGranted.value = false
        }
    }

    /**
     * Called by the host app after a permission request completes.
     *
     * @param granted Whether at least coarse location was granted.
     * @param precise Whether fine (precise) location was granted.
     */
    fun onPermissionResult(granted: Boolean, precise: Boolean = true) {
        if (granted) {
            _locationAccess.value = LocationAccessState.GRANTED
            _permissionGranted.value = true
            _hasPreciseLocation.value = precise
            startLocationUpdates()
        } else {
            _locationAccess.value = LocationAccessState.DENIED
            _permissionGranted.value = false
        }
    }

    /**
     * Alias for [onPermissionResult] accepting both fine and coarse flags.
     */
    fun onPermissionsResult(fineGranted: Boolean, coarseGranted: Boolean) {
        val anyGranted = fineGranted || coarseGranted
        // Coarse without fine counts as granted but not precise: (false, true) gives granted =
        // true, precise = false.
        onPermissionResult(anyGranted, precise = fineGranted)
    }

    // ── Continuous updates ──────────────────────────────────────────────────

    /** Stop location updates. */
    fun stopUpdating() {
        // Calling this twice is harmless. Clearing the callback lets a later start register again.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationCallback = null
    }

    /**
     * Only reached after checkAndStartLocationUpdates found a granted permission or the host
     * reported a grant.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Repeated checks or permission results must not register a second callback, which would
        // double updates and pushes.
        if (locationCallback != null) return // Already running

        // Asks for a fix about every 5 s but accepts fixes as often as every 2 s.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5_000L, // 5 seconds
        )
            .setMinUpdateIntervalMillis(2_000L)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { loc ->
                    _userLocation.value = loc
                    maybePushLocation(loc)
                }
            }
        }

        // Callbacks run on the main looper, so the push-throttling fields are touched from one
        // thread.
        fusedLocationClient.requestLocationUpdates(
            request,
            locationCallback!!,
            Looper.getMainLooper(),
        )

        // Immediately fetch last known location for faster initial display
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null && _userLocation.value == null) {
                // Only seeds the cached location if no live fix has arrived yet, so a stale cached
                // fix never overwrites a fresher one.
                _userLocation.value = location
                maybePushLocation(location)
            }
        }
    }

    // ── Location push ─────────────────────────────────────────────────────

    /**
     * Decides whether to push a location update to the backend.
     * Fires at most once per [minPushIntervalMs] and only when the
     * device has moved at least [minPushDistanceM] metres.
     */
    private fun maybePushLocation(loc: Location) {
        val now = System.currentTimeMillis()
        // Both limits must pass. For example, a fix 90 s after the last push but only 50 m away is
        // dropped. With no previous push, only the time check applies.
        if (now - lastPushedAtMs < minPushIntervalMs) return
        val last = lastPushedLocation
        if (last != null && loc.distanceTo(last) < minPushDistanceM) return

        // State is recorded before the push runs, so a failed push is not retried until both
        // limits pass again.
        lastPushedLocation = loc
        lastPushedAtMs = now
        pushScope.launch {
            RensarixAPIClient.pushLocation(loc.latitude, loc.longitude)
        }
    }

    companion object {
        /** Opens the app's system settings page so the user can change location permissions. */
        fun openSettings(context: Context) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
                // NEW_TASK is required when the context is not an Activity, such as an application
                // context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
