/*
 * Keeps giveaway-claim UI state in private MutableStateFlows and exposes each one read-only. Each
 * API call runs in viewModelScope, so it is cancelled when the ViewModel is cleared. Entry methods
 * check their preconditions before launching. A failed check writes a message to error and
 * launches nothing. A launched call sets its busy flag, clears error, calls RensarixAPIClient,
 * stores the result or the exception message, and then drops the busy flag. Paging is shared
 * through currentPage and totalPages: loadClaims restarts at page 1 and loadMoreClaims appends the
 * following pages.
 */
package com.rensarix.sdk.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.RensarixGiveaway
import com.rensarix.sdk.services.RensarixAPIClient
import com.rensarix.sdk.services.RensarixError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RensarixClaimViewModel : ViewModel() {

    // MARK: - State

    private val _claims = MutableStateFlow<List<RensarixClaim>>(emptyList())
    val claims: StateFlow<List<RensarixClaim>> = _claims.asStateFlow()

    private val _currentClaim = MutableStateFlow<RensarixClaim?>(null)
    val currentClaim: StateFlow<RensarixClaim?> = _currentClaim.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isClaiming = MutableStateFlow(false)
    val isClaiming: StateFlow<Boolean> = _isClaiming.asStateFlow()

    private val _isCreatingPendingClaim = MutableStateFlow(false)
    val isCreatingPendingClaim: StateFlow<Boolean> = _isCreatingPendingClaim.asStateFlow()

    private val _pendingClaimId = MutableStateFlow<Int?>(null)
    val pendingClaimId: StateFlow<Int?> = _pendingClaimId.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _claimSuccess = MutableStateFlow(false)
    val claimSuccess: StateFlow<Boolean> = _claimSuccess.asStateFlow()

    /**
     * These are plain vars set from the last successful page response. Both start at 1, so
     * loadMoreClaims returns at once until loadClaims has reported more than one page.
     */
    private var currentPage: Int = 1
    private var totalPages: Int = 1

    // MARK: - Public Methods

    fun resetClaimState() {
        // Returns every claim-flow flag to its start value, but leaves the claims list, isLoading
        // and the page counters untouched.
        _claimSuccess.value = false
        _currentClaim.value = null
        _pendingClaimId.value = null
        _error.value = null
        _isClaiming.value = false
        _isCreatingPendingClaim.value = false
    }

    fun setCurrentClaim(claim: RensarixClaim) {
        _currentClaim.value = claim
    }

    /**
     * Marks the result as a success and clears pendingClaimId, so a later cancelPendingClaim
     * returns without any server call.
     */
    fun setClaimResult(claim: RensarixClaim) {
        _currentClaim.value = claim
        _claimSuccess.value = true
        _pendingClaimId.value = null
    }

    fun claim(giveaway: RensarixGiveaway) {
        // These checks run before launching, so a failing one sets error without touching
        // isClaiming or claimSuccess.
        if (Rensarix.userId == null) {
            _error.value = "No user set. Call Rensarix.setUser(id) first."
            return
        }
        if (giveaway.isExpired) {
            _error.value = "This giveaway has expired."
            return
        }
        if (giveaway.isFull) {
            _error.value = "This giveaway is full."
            return
        }

        viewModelScope.launch {
            _isClaiming.value = true
            _error.value = null
            // Resets claimSuccess first, so observers only see it become true again after this
            // call succeeds.
            _claimSuccess.value = false
            try {
                val response = RensarixAPIClient.claimGiveaway(giveaway.id)
                _currentClaim.value = response.giveawayClaim
                _claimSuccess.value = true
                // If the response has a null coinBalance, Rensarix.coinBalance keeps its previous
                // value.
                response.coinBalance?.let { Rensarix.coinBalance = it }
            } catch (e: RensarixError) {
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = e.message
            }
            // Reached after success or after either catch, so isClaiming returns to false in both
            // cases.
            _isClaiming.value = false
        }
    }

    fun createPendingClaim(giveaway: RensarixGiveaway) {
        if (Rensarix.userId == null) {
            _error.value = "No user set. Call Rensarix.setUser(id) first."
            return
        }

        viewModelScope.launch {
            _isCreatingPendingClaim.value = true
            _error.value = null
            try {
                val response = RensarixAPIClient.createPendingClaim(giveaway.id)
                _pendingClaimId.value = response.pendingClaimId
            } catch (e: RensarixError) {
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = e.message
            }
            _isCreatingPendingClaim.value = false
        }
    }

    fun cancelPendingClaim() {
        // Returns if there is no pending id. Otherwise the id is cleared locally before the
        // request, so the UI drops it even if the server cancel fails.
        val pendingId = _pendingClaimId.value ?: return
        _pendingClaimId.value = null

        viewModelScope.launch {
            try {
                // Any failure is swallowed here, and error is left as it was.
                RensarixAPIClient.cancelPendingClaim(pendingId)
            } catch (_: Exception) {
                // Best-effort
            }
        }
    }

    fun loadClaim(id: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // No user check runs first, unlike claim, createPendingClaim and loadClaims.
                _currentClaim.value = RensarixAPIClient.fetchClaim(id)
            } catch (e: CancellationException) {
                // Cancelled — no error reported
            } catch (e: Exception) {
                _error.value = e.message
            }
            _isLoading.value = false
        }
    }

    fun loadClaims() {
        if (Rensarix.userId == null) {
            _error.value = "No user set."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // Paging is reset before the request. On failure, currentPage stays at 1 while
            // totalPages keeps its earlier value.
            currentPage = 1
            try {
                val response = RensarixAPIClient.fetchUserClaims(page = 1)
                _claims.value = response.claims
                currentPage = response.currentPage
                totalPages = response.totalPages
            } catch (e: CancellationException) {
                // Cancelled — no error reported
            } catch (e: Exception) {
                _error.value = e.message
            }
            _isLoading.value = false
        }
    }

    fun loadMoreClaims() {
        // For example, once loadClaims reports currentPage 1 and totalPages 3, two calls fetch
        // pages 2 and 3, and a third returns here. The isLoading check blocks a second load while
        // one is already running.
        if (currentPage >= totalPages) return
        if (_isLoading.value) return

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = RensarixAPIClient.fetchUserClaims(page = currentPage + 1)
                // The new page is appended to the existing list rather than replacing it. error is
                // not cleared before this request.
                _claims.value = _claims.value + response.claims
                currentPage = response.currentPage
                totalPages = response.totalPages
            } catch (e: CancellationException) {
                // Cancelled
            } catch (e: Exception) {
                _error.value = e.message
            }
            _isLoading.value = false
        }
    }

    fun markAsUsed(claimId: String) {
        viewModelScope.launch {
            try {
                // Local copies change only after this call returns without throwing. A failure
                // leaves used unchanged and only sets error.
                RensarixAPIClient.markClaimAsUsed(claimId)
                // Update local state
                _currentClaim.value?.let { current ->
                    if (current.id == claimId) {
                        _currentClaim.value = current.copy(used = true)
                    }
                }
                // Each list entry whose id matches is replaced by a copy with used = true; all
                // other entries are kept as they are.
                _claims.value = _claims.value.map { c ->
                    if (c.id == claimId) c.copy(used = true) else c
                }
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }
}
