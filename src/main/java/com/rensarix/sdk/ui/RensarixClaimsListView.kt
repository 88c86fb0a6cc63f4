/*
 * Shows the user's claims as a Compose screen with a top bar, three content states (first load,
 * empty, list), page-by-page loading as the user scrolls and a full-screen detail dialog. The
 * claims list and loading flag come from flows on RensarixClaimViewModel. One effect loads the
 * first page, and a flag derived from the lazy list's layout calls loadMoreClaims near the bottom.
 * Tapping a row stores that claim in a remembered state, which opens the dialog, and either
 * dismiss path clears it. The empty state can also show a coin balance card.
 */
package com.rensarix.sdk.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.RensarixStrings
import com.rensarix.sdk.RensarixTheme
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.viewmodels.RensarixClaimViewModel

/**
 * Adds one row per claim and, while a further page loads, a spinner footer. Rows are keyed by
 * claim id so they keep their identity when pages are appended. LazyColumn needs these keys to be
 * unique, so two claims with the same id would break the list.
 */
private fun LazyListScope.rensarixClaimItems(
    claims: List<RensarixClaim>,
    selectedClaim: MutableState<RensarixClaim?>,
    isLoading: Boolean,
    theme: RensarixTheme
) {
    // The click handler looks up claims[idx] in the list passed to this composition and writes it
    // into selectedClaim, which opens the detail dialog.
    items(count = claims.size, key = { idx -> claims[idx].id }) { idx ->
        RensarixClaimRowView(
            claim = claims[idx],
            onClick = { selectedClaim.value = claims[idx] }
        )
    }

    // The footer appears only when rows already exist. An empty list that is loading gets the
    // full-screen spinner chosen in the when block below.
    if (isLoading && claims.isNotEmpty()) {
        // A fixed key gives the footer a stable identity apart from the id-keyed claim rows.
        item(key = "loading_footer") {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = theme.accentColor)
            }
        }
    }
}

@Composable
private fun topAppBarTitle(context: Context) {
    Text(text = RensarixStrings.myClaims(context), style = Rensarix.theme.headlineStyle)
}

@Composable
private fun topAppBarNavigationIcon(onAccountLink: (() -> Unit)?, theme: RensarixTheme) {
    // The profile button appears only when a callback is supplied. With null the navigation slot
    // stays empty.
    if (onAccountLink != null) {
        IconButton(onClick = onAccountLink) {
            Icon(Icons.Filled.Person, contentDescription = "Profile", tint = theme.textColor)
        }
    }
}

@Composable
private fun topAppBarActions(onDismiss: (() -> Unit)?, context: Context) {
    // The Done button appears only when the caller passes a dismiss callback.
    if (onDismiss != null) {
        TextButton(onClick = onDismiss) {
            Text(RensarixStrings.done(context), style = Rensarix.theme.bodyStyle)
        }
    }
}

/**
 * RensarixClaimsListView -- paginated list of the user's claims.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RensarixClaimsListView(
    onDismiss: (() -> Unit)? = null,
    onAccountLink: (() -> Unit)? = null,
) {
    val theme = Rensarix.theme
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so claims and
    // paging state outlive recomposition.
    val claimVM: RensarixClaimViewModel = viewModel()
    val claims by claimVM.claims.collectAsState()
    val isLoading by claimVM.isLoading.collectAsState()
    // A null value means no dialog. Any non-null claim is shown full screen by the Dialog block
    // below.
    val selectedClaim = remember { mutableStateOf<RensarixClaim?>(null) }
    val listState = rememberLazyListState()

    // Initial load
    LaunchedEffect(Unit) {
        // A Unit key makes this run once when the screen enters composition, not on each
        // recomposition.
        claimVM.loadClaims()
    }

    // Pagination trigger
    val shouldLoadMore by remember {
        derivedStateOf {
            // This is the index of the last visible item, or 0 when nothing is laid out. For
            // example, with 20 items and index 17 visible, 17 >= 20 - 3 makes the flag true.
            // Reading isLoading here is tracked, so the flag stays false while a load is running.
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val totalItems = listState.layoutInfo.totalItemsCount
            lastVisibleItem >= totalItems - 3 && !isLoading
        }
    }

    // Keyed on the flag, this effect restarts only when the value changes. loadMoreClaims
    // therefore fires once per false-to-true change rather than on every scroll frame.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            claimVM.loadMoreClaims()
        }
    }

    // Detail dialog
    selectedClaim.value?.let { claim ->
        Dialog(
            onDismissRequest = { selectedClaim.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            // usePlatformDefaultWidth = false lets the dialog span the window, and this white box
            // fills it so the screen behind does not show through.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color.White)) {
                // The back or outside dismiss request and the detail view's own close both clear
                // selectedClaim, which removes the dialog.
                RensarixClaimDetailView(claim = claim, onDismiss = { selectedClaim.value = null })
            }
        }
    }

    // The Scaffold's padding is applied to the inner box so content starts below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { topAppBarTitle(context) },
                navigationIcon = { topAppBarNavigationIcon(onAccountLink, theme) },
                actions = { topAppBarActions(onDismiss, context) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        containerColor = Color.White,
    ) { padding ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(padding)) {
            // The order of cases matters. Loading with no data shows a spinner, and idle with no
            // data shows the empty state. Anything else, including loading with existing rows,
            // shows the list with its footer.
            when {
                isLoading && claims.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = theme.accentColor)
                    }
                }

                !isLoading && claims.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The coin balance card is shown in the empty state only when
                        // yaycoinEnabled is set.
                        if (Rensarix.yaycoinEnabled) {
                            CoinBalanceHeader()
                        }
                        Spacer(Modifier.height(24.dp))
                        Icon(
                            Icons.Filled.CardGiftcard,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = theme.secondaryTextColor,
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = RensarixStrings.noClaims(context),
                            color = theme.secondaryTextColor,
                            style = theme.headlineStyle,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                else -> {
                    // listState is the same object the shouldLoadMore derivation reads, so
                    // scrolling this list drives paging.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Passing isLoading lets the builder add the spinner footer under existing
                        // rows.
                        rensarixClaimItems(claims, selectedClaim, isLoading, theme)
                    }
                }
            }
        }
    }
}

/** Simple coin balance header shown in empty state when YayCoins enabled. */
@Composable
private fun CoinBalanceHeader() {
    // The balance and coin name are read straight from Rensarix when this composes, rather than
    // from the view model.
    val theme = Rensarix.theme

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(theme.cornerRadius),
        colors = CardDefaults.cardColors(containerColor = theme.cardBackgroundColor),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            RensarixCoinIconView(size = 28)
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.Start) {
                // The balance is shown through toString with no number formatting.
                Text(
                    text = Rensarix.coinBalance.toString(),
                    style = theme.headlineStyle,
                )
                Text(
                    text = Rensarix.coinName,
                    color = theme.secondaryTextColor,
                    style = theme.captionStyle,
                )
            }
        }
    }
}
