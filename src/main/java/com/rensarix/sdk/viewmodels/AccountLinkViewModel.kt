/*
 * Runs the phone-OTP flow that links the SDK user to a Rensarix account and exposes each step as
 * read-only StateFlows for the UI. Each network call runs in viewModelScope, clears error first,
 * puts any caught exception's message in error, and resets its busy flag afterwards. checkStatus,
 * verifyOTP and unlink also write the resulting account to Rensarix.linkedAccount for the rest of
 * the SDK.
 */
package com.rensarix.sdk.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.models.RensarixAccount
import com.rensarix.sdk.services.RensarixAPIClient
import com.rensarix.sdk.services.RensarixError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountLinkViewModel : ViewModel() {

    private val _isLinked = MutableStateFlow(false)
    val isLinked: StateFlow<Boolean> = _isLinked.asStateFlow()

    private val _linkedAccount = MutableStateFlow<RensarixAccount?>(null)
    val linkedAccount: StateFlow<RensarixAccount?> = _linkedAccount.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSendingOTP = MutableStateFlow(false)
    val isSendingOTP: StateFlow<Boolean> = _isSendingOTP.asStateFlow()

    private val _isVerifying = MutableStateFlow(false)
    val isVerifying: StateFlow<Boolean> = _isVerifying.asStateFlow()

    private val _otpSent = MutableStateFlow(false)
    val otpSent: StateFlow<Boolean> = _otpSent.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _linkSuccess = MutableStateFlow(false)
    val linkSuccess: StateFlow<Boolean> = _linkSuccess.asStateFlow()

    /**
     * Number of claims reported as synced by the last successful verifyOTP; it is 0 when the
     * response omits it or after unlink.
     */
    private val _claimsSynced = MutableStateFlow(0)
    val claimsSynced: StateFlow<Int> = _claimsSynced.asStateFlow()

    fun checkStatus() {
        // Without a signed-in SDK user there is nothing to query, so it returns with no flags
        // changed.
        if (Rensarix.userId == null) return
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val response = RensarixAPIClient.accountStatus()
                _isLinked.value = response.linked
                _linkedAccount.value = response.rensarixUser
                Rensarix.linkedAccount = response.rensarixUser
            } catch (e: Exception) {
                _error.value = e.message
            }
            _isLoading.value = false
        }
    }

    fun sendOTP(phoneNumber: String) {
        // Only an empty string is rejected locally; whitespace-only input passes this check.
        if (phoneNumber.isEmpty()) {
            _error.value = "Phone number is required."
            return
        }
        viewModelScope.launch {
            _isSendingOTP.value = true
            _error.value = null
            try {
                val response = RensarixAPIClient.sendOTP(phoneNumber)
                // If the server answers without sending a code, otpSent stays unchanged and no
                // error is set either.
                if (response.otpSent) {
                    _otpSent.value = true
                }
            } catch (e: RensarixError) {
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = e.message
            }
            _isSendingOTP.value = false
        }
    }

    fun verifyOTP(phoneNumber: String, otpCode: String) {
        if (phoneNumber.isEmpty() || otpCode.isEmpty()) {
            _error.value = "Phone number and OTP code are required."
            return
        }
        viewModelScope.launch {
            _isVerifying.value = true
            _error.value = null
            // Cleared up front so a UI watching linkSuccess sees a fresh true only from this
            // attempt.
            _linkSuccess.value = false
            try {
                val response = RensarixAPIClient.verifyOTP(phoneNumber, otpCode)
                _isLinked.value = response.linked
                _linkedAccount.value = response.rensarixUser
                // A missing count becomes 0: a response with claimsSynced null sets the flow to 0
                // rather than keeping the previous value.
                _claimsSynced.value = response.claimsSynced ?: 0
                _linkSuccess.value = true
                Rensarix.linkedAccount = response.rensarixUser
            } catch (e: RensarixError) {
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = e.message
            }
            _isVerifying.value = false
        }
    }

    fun unlink() {
        viewModelScope.launch {
            // Reuses the isVerifying flag as the busy indicator while unlinking.
            _isVerifying.value = true
            _error.value = null
            try {
                RensarixAPIClient.unlinkAccount()
                // Local state is cleared only after the server call returns; on failure the
                // account stays linked here.
                _isLinked.value = false
                _linkedAccount.value = null
                _linkSuccess.value = false
                _claimsSynced.value = 0
                _otpSent.value = false
                Rensarix.linkedAccount = null
            } catch (e: RensarixError) {
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = e.message
            }
            _isVerifying.value = false
        }
    }

    /**
     * Returns the form to the phone-entry step by clearing otpSent and any error, without a
     * network call.
     */
    fun resetOTP() {
        _otpSent.value = false
        _error.value = null
    }
}
