/*
 * A phone-based account linking screen built with Jetpack Compose, driven by an
 * AccountLinkViewModel whose state flows decide which sub-screen is shown. AccountLinkView
 * collects the view model's flags, keeps the chosen country, typed number, typed code and picker
 * visibility as local Compose state, and picks one stateless sub-screen: a spinner, the linked
 * profile, the code entry form or the phone entry form. Sub-screens get only values and callbacks,
 * so every change goes back through AccountLinkView, which combines country and number into one
 * phone string for sendOTP and verifyOTP. The country picker is a separate bottom sheet that
 * writes the selected country back into that shared local state.
 */
package com.rensarix.sdk.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.RensarixStrings
import com.rensarix.sdk.RensarixTheme
import com.rensarix.sdk.models.CountryDialCode
import com.rensarix.sdk.models.RensarixAccount
import com.rensarix.sdk.viewmodels.AccountLinkViewModel

/**
 * Root composable of the flow. The view model defaults to the one scoped to the current
 * ViewModelStoreOwner, so recompositions reuse the same instance. onDismiss is only wired to the
 * top bar's cancel button.
 */
@Composable
public fun AccountLinkView(
    onDismiss: () -> Unit,
    viewModel: AccountLinkViewModel = viewModel()
) {
    val context = LocalContext.current
    val theme = Rensarix.theme
    // collectAsState turns each view model flow into Compose state, so any emission recomposes
    // this function and re-runs the screen selection below.
    val isLinked by viewModel.isLinked.collectAsState()
    val linkedAccount by viewModel.linkedAccount.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isSendingOTP by viewModel.isSendingOTP.collectAsState()
    val isVerifying by viewModel.isVerifying.collectAsState()
    val otpSent by viewModel.otpSent.collectAsState()
    val error by viewModel.error.collectAsState()
    val linkSuccess by viewModel.linkSuccess.collectAsState()
    val claimsSynced by viewModel.claimsSynced.collectAsState()

    // remember keeps these values across recompositions only, not when the composable leaves the
    // composition. The country starts from CountryDialCode.detected and changes only through the
    // picker sheet.
    var selectedCountry by remember { mutableStateOf(CountryDialCode.detected) }
    var localNumber by remember { mutableStateOf("") }
    var otpCode by remember { mutableStateOf("") }
    var showCountryPicker by remember { mutableStateOf(false) }

    // Only digits of the typed number are kept and appended to the dial code, so a dialCode of
    // "+44" with localNumber "12 34-56" gives "+44123456". It is recomputed on every
    // recomposition, so callbacks capture the current value.
    val fullPhoneNumber = "${selectedCountry.dialCode}${localNumber.filter { it.isDigit() }}"

    // The Unit key makes checkStatus run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.checkStatus() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(RensarixStrings.accountTitle(context), style = Rensarix.theme.sectionTitleStyle) },
                actions = { Button(onClick = onDismiss) { Text(RensarixStrings.cancel(context), style = Rensarix.theme.buttonStyle) } }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center
        ) {
            // Branch order sets precedence: loading hides everything, a linked state wins over a
            // pending code, and the phone form is the fallback. If isLinked is true but
            // linkedAccount is null, the linked branch is skipped and otpSent decides.
            when {
                isLoading -> CircularProgressIndicator()
                // linkedAccount is a delegated property, so the null check in the condition cannot
                // smart-cast it, which is why the non-null assertion is used here.
                isLinked && linkedAccount != null -> {
                    LinkedView(
                        account = linkedAccount!!,
                        linkSuccess = linkSuccess,
                        claimsSynced = claimsSynced,
                        isVerifying = isVerifying,
                        onUnlink = { viewModel.unlink() }
                    )
                }
                // onResend requests a new code for the same full number and clears the typed code.
                // onChangeNumber resets the view model and clears the code but keeps localNumber,
                // so the phone form shows the previous number again.
                otpSent -> {
                    OtpVerifyView(
                        otpCode = otpCode,
                        onOtpCodeChange = { otpCode = it },
                        selectedCountry = selectedCountry,
                        localNumber = localNumber,
                        isVerifying = isVerifying,
                        error = error,
                        onVerify = { viewModel.verifyOTP(fullPhoneNumber, otpCode) },
                        onResend = { viewModel.sendOTP(fullPhoneNumber); otpCode = "" },
                        onChangeNumber = { viewModel.resetOTP(); otpCode = "" }
                    )
                }
                else -> {
                    PhoneEntryView(
                        localNumber = localNumber,
                        onLocalNumberChange = { localNumber = it },
                        selectedCountry = selectedCountry,
                        isSendingOTP = isSendingOTP,
                        error = error,
                        onSendCode = { viewModel.sendOTP(fullPhoneNumber) },
                        onShowCountryPicker = { showCountryPicker = true }
                    )
                }
            }
        }
    }

    // The sheet is composed outside the Scaffold and only while the flag is set. Picking a country
    // both stores it and closes the sheet, while dismissing closes it without changing the
    // selection.
    if (showCountryPicker) {
        CountryPickerSheet(
            selected = selectedCountry,
            onSelect = { selectedCountry = it; showCountryPicker = false },
            onDismiss = { showCountryPicker = false }
        )
    }
}

/**
 * Shows the linked profile and an unlink button. isVerifying doubles as the busy flag for
 * unlinking: it disables the button and swaps its label for a spinner.
 */
@Composable
private fun LinkedView(
    account: RensarixAccount,
    linkSuccess: Boolean,
    claimsSynced: Int,
    isVerifying: Boolean,
    onUnlink: () -> Unit
) {
    val context = LocalContext.current
    val theme = Rensarix.theme
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This spacer and the two other weight(1f) spacers in the column split the leftover height
        // equally. That centres the profile block in the upper part and spreads the button area
        // below it.
        Spacer(Modifier.weight(1f))
        // The avatar is loaded asynchronously from avatarURL and cropped into a circle. When there
        // is no URL, a tinted generic account icon of the same 80 dp size is shown instead.
        if (account.avatarURL != null) {
            AsyncImage(
                model = account.avatarURL,
                contentDescription = "Avatar",
                modifier = Modifier.size(80.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(Icons.Default.AccountCircle, contentDescription = null, modifier = Modifier.size(80.dp), tint = theme.secondaryTextColor.copy(alpha = 0.5f))
        }
        Spacer(Modifier.height(16.dp))
        Text(RensarixStrings.accountLinked(context), style = theme.headlineStyle)
        // Both values are copied into locals so the null checks can smart-cast them to String.
        val fullName = account.fullName
        if (fullName != null) Text(fullName, style = theme.bodyStyle)
        val username = account.username
        // The username is shown only when it is neither null nor empty, prefixed with "@".
        if (!username.isNullOrEmpty()) Text("@$username", color = theme.secondaryTextColor, style = theme.secondaryStyle)
        // The synced-claims note appears only right after a link succeeds and with a positive
        // count, so a claimsSynced of 0 hides it even when linkSuccess is true.
        if (linkSuccess && claimsSynced > 0) {
            Spacer(Modifier.height(8.dp))
            Text(RensarixStrings.claimsSynced(context, claimsSynced), color = theme.secondaryTextColor, textAlign = TextAlign.Center, style = theme.captionStyle)
        }
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onUnlink,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isVerifying,
            shape = RoundedCornerShape(theme.buttonCornerRadius),
            colors = ButtonDefaults.buttonColors(containerColor = theme.errorColor)
        ) {
            if (isVerifying) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            else Text(RensarixStrings.unlinkAccount(context), color = Color.White, style = theme.buttonStyle)
        }
        Spacer(Modifier.height(8.dp))
        Text(RensarixStrings.unlinkWarning(context), color = theme.secondaryTextColor, textAlign = TextAlign.Center, style = theme.captionStyle)
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Phone entry form. It owns no state: every keystroke goes up through onLocalNumberChange, and the
 * send button calls onSendCode, which uses the parent's digit-filtered full number.
 */
@Composable
private fun PhoneEntryView(
    localNumber: String,
    onLocalNumberChange: (String) -> Unit,
    selectedCountry: CountryDialCode,
    isSendingOTP: Boolean,
    error: String?,
    onSendCode: () -> Unit,
    onShowCountryPicker: () -> Unit
) {
    val context = LocalContext.current
    val theme = Rensarix.theme
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(60.dp), tint = theme.accentColor)
        Spacer(Modifier.height(16.dp))
        Text(RensarixStrings.linkTitle(context), textAlign = TextAlign.Center, style = theme.headlineStyle)
        Spacer(Modifier.height(8.dp))
        Text(RensarixStrings.linkDescription(context), color = theme.secondaryTextColor, textAlign = TextAlign.Center, style = theme.captionStyle)
        Spacer(Modifier.height(24.dp))

        // Phone number with country picker
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The country button and the text field are rounded only on their outer corners, so
            // together they read as one field. The button's 56 dp height matches the default text
            // field height.
            OutlinedButton(
                onClick = onShowCountryPicker,
                modifier = Modifier.height(56.dp),
                shape = RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp)
            ) {
                Text("${selectedCountry.flag} ${selectedCountry.dialCode}")
            }
            OutlinedTextField(
                value = localNumber,
                onValueChange = onLocalNumberChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text(RensarixStrings.phonePlaceholder(context)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp)
            )
        }

        // Errors come straight from the view model and are shown until it clears them.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = theme.errorColor, textAlign = TextAlign.Center, style = theme.captionStyle)
        }

        Spacer(Modifier.height(16.dp))
        // At least one digit must be typed, whatever else the field holds. "--" disables the
        // button, while "1" enables it. The length is not checked here.
        val canSend = !isSendingOTP && localNumber.filter { it.isDigit() }.isNotEmpty()
        Button(
            onClick = onSendCode,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = canSend,
            shape = RoundedCornerShape(theme.buttonCornerRadius),
            colors = ButtonDefaults.buttonColors(containerColor = theme.claimButtonColor)
        ) {
            // While a send is in progress, the label is replaced by a spinner and the button is
            // disabled through canSend.
            if (isSendingOTP) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            else Text(RensarixStrings.sendCode(context), color = theme.claimButtonTextColor, style = theme.buttonStyle)
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Code entry form shown after a code was sent. It echoes the number back to the user and offers
 * verify, resend and change-number actions, all passed in as callbacks.
 */
@Composable
private fun OtpVerifyView(
    otpCode: String,
    onOtpCodeChange: (String) -> Unit,
    selectedCountry: CountryDialCode,
    localNumber: String,
    isVerifying: Boolean,
    error: String?,
    onVerify: () -> Unit,
    onResend: () -> Unit,
    onChangeNumber: () -> Unit
) {
    val context = LocalContext.current
    val theme = Rensarix.theme
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(60.dp), tint = theme.accentColor)
        Spacer(Modifier.height(16.dp))
        Text(RensarixStrings.enterCode(context), textAlign = TextAlign.Center, style = theme.headlineStyle)
        Spacer(Modifier.height(8.dp))
        // The number is echoed as typed, including spaces or dashes, while the request itself used
        // the digit-only form.
        Text(
            RensarixStrings.otpSent(context, selectedCountry.flag, selectedCountry.dialCode, localNumber),
            color = theme.secondaryTextColor, textAlign = TextAlign.Center, style = theme.captionStyle
        )
        Spacer(Modifier.height(24.dp))
        // The numeric keyboard is only a hint. onValueChange passes text through unfiltered, so
        // otpCode holds whatever was typed.
        OutlinedTextField(
            value = otpCode,
            onValueChange = onOtpCodeChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center),
            placeholder = { Text(RensarixStrings.codePlaceholder(context)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(theme.buttonCornerRadius)
        )
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = theme.errorColor, textAlign = TextAlign.Center, style = theme.captionStyle)
        }
        Spacer(Modifier.height(16.dp))
        // Only a minimum length is enforced: "12345" keeps the button disabled, while "123456" and
        // "1234567" both enable it. Characters are not checked.
        val canVerify = !isVerifying && otpCode.length >= 6
        Button(
            onClick = onVerify,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = canVerify,
            shape = RoundedCornerShape(theme.buttonCornerRadius),
            colors = ButtonDefaults.buttonColors(containerColor = theme.claimButtonColor)
        ) {
            if (isVerifying) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            else Text(RensarixStrings.verifyAndLink(context), color = theme.claimButtonTextColor, style = theme.buttonStyle)
        }
        Spacer(Modifier.height(16.dp))
        // The resend and change-number buttons have no enabled condition, so they stay usable
        // while a verification is running.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TextButton(onClick = onResend) { Text(RensarixStrings.resendCode(context), color = theme.accentColor, style = theme.secondaryStyle) }
            TextButton(onClick = onChangeNumber) { Text(RensarixStrings.changeNumber(context), color = theme.secondaryTextColor, style = theme.secondaryStyle) }
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * The opt-in is needed for the Material 3 ModalBottomSheet and TopAppBar APIs used here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CountryPickerSheet(
    selected: CountryDialCode,
    onSelect: (CountryDialCode) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val theme = Rensarix.theme
    var search by remember { mutableStateOf("") }
    // Keyed on search, so the list is refiltered only when the query changes. Name and id are
    // matched case-insensitively as substrings, and dialCode is matched against the lowercased
    // query: "44" and "+4" both match a dialCode of "+44". An empty query returns the full list.
    val filtered = remember(search) {
        if (search.isEmpty()) CountryDialCode.all
        else {
            val s = search.lowercase()
            CountryDialCode.all.filter {
                it.name.lowercase().contains(s) || it.dialCode.contains(s) || it.id.lowercase().contains(s)
            }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The content is capped at 80% of the available height, so the list scrolls inside the
        // sheet.
        Column(modifier = Modifier.fillMaxHeight(0.8f)) {
            TopAppBar(
                title = { Text(RensarixStrings.selectCountry(context)) },
                actions = { Button(onClick = onDismiss) { Text(RensarixStrings.cancel(context)) } }
            )
            OutlinedTextField(
                value = search, onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text(RensarixStrings.searchCountries(context)) },
                singleLine = true
            )
            LazyColumn {
                // Rows are composed lazily as they scroll into view. clickable comes before
                // padding, so the padded area is part of the tap target too.
                items(filtered) { country ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onSelect(country) }.padding(16.dp, 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(country.flag, style = theme.headlineStyle)
                        Spacer(Modifier.width(12.dp))
                        Text(country.name, modifier = Modifier.weight(1f), style = theme.bodyStyle)
                        Text(country.dialCode, color = theme.secondaryTextColor, style = theme.captionStyle)
                        // The selected country is recognised by id, so the check mark appears only
                        // on the entry whose id matches the current selection.
                        if (country.id == selected.id) {
                            Spacer(Modifier.width(8.dp))
                            Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = theme.accentColor)
                        }
                    }
                }
            }
        }
    }
}
