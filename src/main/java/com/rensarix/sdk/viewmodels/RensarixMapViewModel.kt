/*
 * Holds the map screen's state as read-only StateFlows, each backed by a private MutableStateFlow
 * that only this class writes. Region changes record the visible bounds and debounce a call to
 * fetchGiveaways. That call fills pins and coin drops and copies the coin config into the shared
 * Rensarix object. Selecting a pin clears any selected coin drop and the reverse, and launches a
 * detail fetch that a newer selection cancels. startTimers runs a 5-second expiry sweep and a
 * 60-second refresh until stopTimers cancels them; every coroutine here runs in viewModelScope.
 */
package com.rensarix.sdk.viewmodels

import android.location.Location
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.models.RensarixCoinDrop
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.models.RensarixGiveawayPin
import com.rensarix.sdk.services.RensarixAPIClient
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the map screen -- manages pins, selected pin, loading, and errors.
 */
class RensarixMapViewModel : ViewModel() {

  /**
   * Starts at the same center as the currentLatitude and currentLongitude defaults; zoom and tilt
   * are read from Rensarix.theme once, when the ViewModel is created.
   */
  private val _cameraPosition = MutableStateFlow(
    CameraPosition.Builder()
      .target(LatLng(33.749, -84.388))
      .zoom(Rensarix.theme.initialZoom)
      .tilt(Rensarix.theme.initialTilt)
      .build()
  )
  val cameraPosition: StateFlow<CameraPosition> = _cameraPosition.asStateFlow()

  private val _pins = MutableStateFlow<List<RensarixGiveawayPin>>(emptyList())
  val pins: StateFlow<List<RensarixGiveawayPin>> = _pins.asStateFlow()
  /** Alias for pins. */
  val giveawayPins: StateFlow<List<RensarixGiveawayPin>> get() = pins

  private val _coinDrops = MutableStateFlow<List<RensarixCoinDrop>>(emptyList())
  val coinDrops: StateFlow<List<RensarixCoinDrop>> = _coinDrops.asStateFlow()
  /** Alias for coinDrops. */
  val coinDropPins: StateFlow<List<RensarixCoinDrop>> get() = coinDrops

  private val _selectedPin = MutableStateFlow<RensarixGiveawayPin?>(null)
  val selectedPin: StateFlow<RensarixGiveawayPin?> = _selectedPin.asStateFlow()

  private val _isLoading = MutableStateFlow(false)
  val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

  private val _error = MutableStateFlow<String?>(null)
  val error: StateFlow<String?> = _error.asStateFlow()
  /** Alias for error. */
  val errorMessage: StateFlow<String?> get() = error

  private val _goToUserPosition = MutableStateFlow(false)
  val goToUserPosition: StateFlow<Boolean> = _goToUserPosition.asStateFlow()

  // Giveaway detail state
  private val _selectedGiveaway = MutableStateFlow<RensarixGiveaway?>(null)
  val selectedGiveaway: StateFlow<RensarixGiveaway?> = _selectedGiveaway.asStateFlow()

  private val _canClaim = MutableStateFlow(false)
  val canClaim: StateFlow<Boolean> = _canClaim.asStateFlow()

  private val _didClaimed = MutableStateFlow(false)
  val didClaimed: StateFlow<Boolean> = _didClaimed.asStateFlow()

  private val _cannotClaimReason = MutableStateFlow<String?>(null)
  val cannotClaimReason: StateFlow<String?> = _cannotClaimReason.asStateFlow()

  private val _cannotClaimMessage = MutableStateFlow<String?>(null)
  val cannotClaimMessage: StateFlow<String?> = _cannotClaimMessage.asStateFlow()

  // Coin drop state
  private val _selectedCoinDrop = MutableStateFlow<RensarixCoinDrop?>(null)
  val selectedCoinDrop: StateFlow<RensarixCoinDrop?> = _selectedCoinDrop.asStateFlow()

  private val _isLoadingDetail = MutableStateFlow(false)
  val isLoadingDetail: StateFlow<Boolean> = _isLoadingDetail.asStateFlow()

  /**
   * Kept equal to Rensarix.coinBalance, since the map fetch, the detail fetch and a claim each
   * write both together.
   */
  private val _coinBalance = MutableStateFlow(0)
  val coinBalance: StateFlow<Int> = _coinBalance.asStateFlow()

  /**
   * Counter that goes up by one after each successful icon download, so observers can tell the
   * cached bytes changed.
   */
  private val _coinIconVersion = MutableStateFlow(0)
  val coinIconVersion: StateFlow<Int> = _coinIconVersion.asStateFlow()

  /**
   * Each field holds the live coroutine of its kind, and launching a new one cancels the previous
   * one first.
   */
  private var debounceJob: Job? = null
  private var detailJob: Job? = null
  private var expirationJob: Job? = null
  private var refreshJob: Job? = null

  /**
   * These four values form the query region for fetchGiveaways and change only in regionDidChange.
   */
  private var currentLatitude: Double = 33.749
  private var currentLongitude: Double = -84.388
  private var currentLatDelta: Double = 0.01
  private var currentLngDelta: Double = 0.01

  /**
   * Sent with each fetch as the user's coordinates; when null, both user values go as null.
   */
  private var currentUserLocation: Location? = null

  fun setUserLocation(location: Location?) {
    currentUserLocation = location
  }

  /** Records the visible region and debounces the API call. */
  fun regionDidChange(center: LatLng, latDelta: Double, lngDelta: Double) {
    currentLatitude = center.latitude
    currentLongitude = center.longitude
    currentLatDelta = latDelta
    currentLngDelta = lngDelta

    // Cancelling the pending job restarts the 750 ms wait, so region changes arriving 200 ms apart
    // lead to one fetch, 750 ms after the last change.
    debounceJob?.cancel()
    debounceJob = viewModelScope.launch {
      delay(750)
      fetchGiveaways()
    }
  }

  /** Fetch map giveaways from the API. */
  suspend fun fetchGiveaways() {
    _isLoading.value = true
    try {
      val userLoc = currentUserLocation
      val response = RensarixAPIClient.fetchMapGiveaways(
        latitude = currentLatitude,
        longitude = currentLongitude,
        latitudeDelta = currentLatDelta,
        longitudeDelta = currentLngDelta,
        userLatitude = userLoc?.latitude,
        userLongitude = userLoc?.longitude
      )
      _pins.value = response.giveaways
      _coinDrops.value = response.coinDrops

      // Update coin state from response
      val config = response.coinConfig
      Rensarix.yaycoinEnabled = config.yaycoinEnabled
      Rensarix.coinBalance = config.coinBalance
      Rensarix.coinName = config.coinName
      _coinBalance.value = config.coinBalance

      // Download coin icon if URL changed
      if (config.coinIconURL != Rensarix.coinIconURL) {
        Rensarix.coinIconURL = config.coinIconURL
        Rensarix.cachedCoinIconData = null
        config.coinIconURL?.let { urlStr ->
          try {
            val bytes = withContext(Dispatchers.IO) { URL(urlStr).readBytes() }
            Rensarix.cachedCoinIconData = bytes
            // If the download throws, the cache stays null and the version is not bumped, while
            // pins and coins from this response are kept.
            _coinIconVersion.value++
          } catch (_: Exception) { }
        }
      }

      // The error is cleared only after the whole response has been applied.
      _error.value = null
    } catch (e: kotlinx.coroutines.CancellationException) { /* ignore */ }
    catch (e: Exception) {
      _error.value = e.message
    }
    // Runs after success, failure and cancellation alike, since both exception kinds are caught
    // above.
    _isLoading.value = false
  }
  /** Select a pin and fetch full giveaway details. */
  fun selectPin(pin: RensarixGiveawayPin?) {
    _selectedPin.value = pin
    // A pin and a coin drop are never selected together; passing null leaves the coin drop
    // selection untouched.
    if (pin != null) _selectedCoinDrop.value = null
    // Reset detail state; a detail fetch still running for the previous pin is cancelled.
    detailJob?.cancel()
    _isLoadingDetail.value = false
    _selectedGiveaway.value = null
    _canClaim.value = false
    _didClaimed.value = false
    _cannotClaimReason.value = null
    _cannotClaimMessage.value = null

    // A null pin only clears the selection and detail state, without fetching.
    if (pin == null) return

    // Fetch full detail in background
    _isLoadingDetail.value = true
    // Rethrowing CancellationException skips the final isLoadingDetail reset, so a cancelled fetch
    // for an old pin cannot clear the loading flag of the newer fetch.
    detailJob = viewModelScope.launch {
      try {
        val response = RensarixAPIClient.fetchGiveawayDetail(pin.id)
        _selectedGiveaway.value = response.giveaway.data
        _canClaim.value = response.giveaway.canClaim
        _didClaimed.value = response.giveaway.didClaimed
        _cannotClaimReason.value = response.giveaway.cannotClaimReason
        _cannotClaimMessage.value = response.giveaway.cannotClaimMessage
        _coinBalance.value = response.coinBalance
        Rensarix.coinBalance = response.coinBalance
      } catch (e: kotlinx.coroutines.CancellationException) { throw e }
      catch (e: Exception) {
        // On failure the detail fields keep their reset values, such as canClaim false and
        // selectedGiveaway null.
        Log.w("RensarixSDK", "Failed to fetch giveaway detail: ${e.message}")
      }
      _isLoadingDetail.value = false
    }
  }

  /** Claim a coin drop. */
  fun claimCoinDrop(coinDrop: RensarixCoinDrop) {
    // Not stored in a Job, so selection changes and stopTimers do not cancel a claim in progress.
    viewModelScope.launch {
      try {
        val newBalance = RensarixAPIClient.claimCoinDrop(coinDrop.id)
        _coinBalance.value = newBalance
        Rensarix.coinBalance = newBalance
        // The drop is removed locally by id instead of refetching; any other drops keep their
        // place.
        _coinDrops.value = _coinDrops.value.filter { it.id != coinDrop.id }
        _selectedCoinDrop.value = null
      } catch (error: Exception) {
        _error.value = error.message
      }
    }
  }

  /**
   * Safe to call again: each loop is cancelled before being relaunched, so at most one of each
   * runs.
   */
  fun startTimers() {
    expirationJob?.cancel()
    expirationJob = viewModelScope.launch {
      while (isActive) {
        delay(5000)
        // Because the sweep runs every 5 seconds, an expired drop can stay on the map for up to 5
        // seconds.
        _coinDrops.value = _coinDrops.value.filter { !it.isExpired }
        _selectedCoinDrop.value?.let { if (it.isExpired) _selectedCoinDrop.value = null }
      }
    }
    refreshJob?.cancel()
    refreshJob = viewModelScope.launch {
      while (isActive) {
        delay(60_000)
        // Calls fetchGiveaways directly, so the refresh neither waits for nor cancels the debounce
        // job.
        fetchGiveaways()
      }
    }
  }

  /**
   * Only the two timer loops stop; a pending debounce fetch or detail fetch keeps running.
   */
  fun stopTimers() {
    expirationJob?.cancel(); expirationJob = null
    refreshJob?.cancel(); refreshJob = null
  }

  fun selectCoinDrop(coinDrop: RensarixCoinDrop?) {
    _selectedCoinDrop.value = coinDrop
    if (coinDrop != null) _selectedPin.value = null
  }

  /**
   * Same as selectPin(null): the pin, the detail state and any running detail fetch are cleared,
   * and a selected coin drop stays.
   */
  fun clearSelectedPin() { selectPin(null) }

  /** Load pins around the given location. */
  fun loadPins(location: Location) {
    // Keeps the last deltas, 0.01 each by default, and still goes through the 750 ms debounce.
    regionDidChange(LatLng(location.latitude, location.longitude), currentLatDelta, currentLngDelta)
  }

  /** Center map on user's current location. */
  fun centerOnUser(location: Location?) {
    if (location == null) return
    val target = LatLng(location.latitude, location.longitude)
    // Zoom is fixed at 18 here, unlike the theme's initialZoom used at start; tilt still comes
    // from the theme.
    _cameraPosition.value = CameraPosition.Builder()
      .target(target)
      .zoom(18f)
      .tilt(Rensarix.theme.initialTilt)
      .build()
    // The flag stays true until clearGoToUser is called.
    _goToUserPosition.value = true
  }

  /** Clear the "go to user position" flag. */
  fun clearGoToUser() {
    _goToUserPosition.value = false
  }
}
