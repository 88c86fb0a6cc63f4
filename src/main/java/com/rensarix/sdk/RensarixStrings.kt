/*
 * Maps every label the SDK shows on its claim, account, map, list, button, react and callout
 * screens to an Android string resource, read through the Context the caller passes in, so the
 * text follows that Context's resolved resources and locale. Most functions are single getString
 * lookups. A few forward extra arguments as format values. Aliases delegate to another accessor so
 * both names stay on one key, and one accessor returns fixed text. Nothing is cached or stored, so
 * every call reads the resources again.
 */
package com.rensarix.sdk

import android.content.Context

/**
 * An internal singleton with no fields, usable only inside this module; its functions can be
 * called in any order and from any screen, since none depends on another call having happened
 * first.
 */
internal object RensarixStrings {
    // Hub + Claim Details
    fun complimentary(context: Context): String = context.getString(R.string.rensarix_claim_status_complimentary)
    /**
     * These status labels call getString with no format arguments, so a placeholder such as %s
     * added to one of these resources would be shown literally rather than filled.
     */
    fun retailValue(context: Context): String = context.getString(R.string.rensarix_claim_status_retail_value)
    fun expiresIn(context: Context): String = context.getString(R.string.rensarix_claim_status_expires_in)
    fun unused(context: Context): String = context.getString(R.string.rensarix_claim_status_unused)
    fun expired(context: Context): String = context.getString(R.string.rensarix_claim_status_expired)
    fun used(context: Context): String = context.getString(R.string.rensarix_claim_status_used)
    fun ended(context: Context): String = context.getString(R.string.rensarix_claim_status_ended)

    // Claim Details
    fun pin(context: Context): String = context.getString(R.string.rensarix_claim_detail_pin)
    fun claimedBang(context: Context): String = context.getString(R.string.rensarix_claim_detail_claimed)
    fun qrCode(context: Context): String = context.getString(R.string.rensarix_claim_detail_qr_code)
    fun markAsUsed(context: Context): String = context.getString(R.string.rensarix_claim_detail_mark_as_used)
    fun markAsUsedConfirmation(context: Context): String = context.getString(R.string.rensarix_claim_detail_mark_as_used_confirmation)
    /**
     * Reads the general rensarix_cancel key rather than a claim-detail key, so editing that
     * resource changes this label and any other caller of that key.
     */
    fun cancel(context: Context): String = context.getString(R.string.rensarix_cancel)

    // Account
    fun accountTitle(context: Context): String = context.getString(R.string.rensarix_account_title)
    /**
     * Like cancel, this uses an unscoped rensarix_done key instead of an account-prefixed one.
     */
    fun done(context: Context): String = context.getString(R.string.rensarix_done)
    fun checking(context: Context): String = context.getString(R.string.rensarix_account_checking)
    fun accountLinked(context: Context): String = context.getString(R.string.rensarix_account_linked)
    fun unlinkAccount(context: Context): String = context.getString(R.string.rensarix_account_unlink)
    fun unlinkWarning(context: Context): String = context.getString(R.string.rensarix_account_unlink_warning)
    fun linkTitle(context: Context): String = context.getString(R.string.rensarix_account_link_title)
    fun linkDescription(context: Context): String = context.getString(R.string.rensarix_account_link_description)
    fun phonePlaceholder(context: Context): String = context.getString(R.string.rensarix_account_phone_placeholder)
    fun sendCode(context: Context): String = context.getString(R.string.rensarix_account_send_code)
    fun enterCode(context: Context): String = context.getString(R.string.rensarix_account_enter_code)
    fun codePlaceholder(context: Context): String = context.getString(R.string.rensarix_account_code_placeholder)
    fun verifyAndLink(context: Context): String = context.getString(R.string.rensarix_account_verify_and_link)
    fun resendCode(context: Context): String = context.getString(R.string.rensarix_account_resend_code)
    fun changeNumber(context: Context): String = context.getString(R.string.rensarix_account_change_number)
    /**
     * The country picker labels live under rensarix_country keys even though they are grouped with
     * the account strings here.
     */
    fun searchCountries(context: Context): String = context.getString(R.string.rensarix_country_search)
    fun selectCountry(context: Context): String = context.getString(R.string.rensarix_country_select)
    /**
     * The three values are passed positionally to the resource's format specifiers as flag, dial
     * code, then number; if the resource puts a %d where a String arrives, formatting throws at
     * runtime.
     */
    fun otpSent(context: Context, flag: String, dialCode: String, number: String): String =
        context.getString(R.string.rensarix_account_otp_sent, flag, dialCode, number)
    /**
     * Uses getString rather than a plurals lookup, so one wording serves every count; for example,
     * 1 and 3 both fill the same integer placeholder in one fixed sentence.
     */
    fun claimsSynced(context: Context, count: Int): String =
        context.getString(R.string.rensarix_account_claims_synced, count)

    // Map
    fun poweredBy(context: Context): String = context.getString(R.string.rensarix_map_powered_by)
    // Alias of poweredBy
    fun poweredByRensarix(context: Context): String = poweredBy(context)
    fun locationDenied(context: Context): String = context.getString(R.string.rensarix_map_location_denied)
    /**
     * This accessor and its alias locationImprecise both end in this one getString call, so
     * changing the resource key only needs editing here.
     */
    fun impreciseLocation(context: Context): String = context.getString(R.string.rensarix_map_imprecise_location)
    // Alias of impreciseLocation
    fun locationImprecise(context: Context): String = impreciseLocation(context)
    // Fixed text, not taken from resources
    fun centerOnUser(context: Context): String = "Center"

    // Claims list
    fun loadingClaims(context: Context): String = context.getString(R.string.rensarix_list_loading)
    fun noClaims(context: Context): String = context.getString(R.string.rensarix_list_empty)
    /**
     * The alias claims returns whatever this returns, so the list title and that alias cannot
     * drift apart.
     */
    fun myClaims(context: Context): String = context.getString(R.string.rensarix_list_title)
    // Alias of myClaims
    fun claims(context: Context): String = myClaims(context)

    // Claim button
    fun claimed(context: Context): String = context.getString(R.string.rensarix_button_claimed)
    fun alreadyClaimed(context: Context): String = context.getString(R.string.rensarix_button_already_claimed)
    fun signIn(context: Context): String = context.getString(R.string.rensarix_button_sign_in)
    fun claim(context: Context): String = context.getString(R.string.rensarix_button_claim)
    fun full(context: Context): String = context.getString(R.string.rensarix_button_full)
    fun unavailable(context: Context): String = context.getString(R.string.rensarix_button_unavailable)
    fun cooldown(context: Context): String = context.getString(R.string.rensarix_button_cooldown)
    /**
     * The amount goes into the first format slot and coinName into the second; calling with 50 and
     * a coin name fills both in that order, so the resource's argument indexes must match.
     */
    fun exchangeCoin(context: Context, amount: Int, coinName: String): String =
        context.getString(R.string.rensarix_button_exchange_coin, amount, coinName)
    /**
     * Grouped with the button labels but reads a key with no button segment in its name.
     */
    fun rules(context: Context): String = context.getString(R.string.rensarix_rules)

    // React
    fun reactButton(context: Context): String = context.getString(R.string.rensarix_react_button)
    /**
     * The react labels are all plain lookups; none takes arguments, so any counts or names shown
     * during that flow are not formatted by this object.
     */
    fun reactGetReady(context: Context): String = context.getString(R.string.rensarix_react_get_ready)
    fun reactStop(context: Context): String = context.getString(R.string.rensarix_react_stop)
    fun reactRedo(context: Context): String = context.getString(R.string.rensarix_react_redo)
    fun reactConfirm(context: Context): String = context.getString(R.string.rensarix_react_confirm)
    fun reactUploading(context: Context): String = context.getString(R.string.rensarix_react_uploading)
    /**
     * Named without the react prefix its neighbours use, yet it reads the react-section key
     * rensarix_react_no_face.
     */
    fun noFaceDetected(context: Context): String = context.getString(R.string.rensarix_react_no_face)
    fun reactLowFaceWarning(context: Context): String = context.getString(R.string.rensarix_react_low_face_warning)
    fun reactNoPermission(context: Context): String = context.getString(R.string.rensarix_react_no_permission)
    fun reactNoMicrophone(context: Context): String = context.getString(R.string.rensarix_react_no_microphone)
    fun reactOpenSettings(context: Context): String = context.getString(R.string.rensarix_react_open_settings)

    // Callout
    fun entriesLeft(context: Context, count: Int): String =
        context.getString(R.string.rensarix_callout_entries_left, count)

    // Image annotations
    fun giftValue(context: Context): String = context.getString(R.string.rensarix_annotation_gift_value)
}
