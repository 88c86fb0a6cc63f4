package com.rensarix.sdk.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.rensarix.sdk.R
import com.rensarix.sdk.Rensarix
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads and displays the coin icon.
 *
 * Uses the cached icon data when present; otherwise downloads the icon from the coin icon URL and caches it.
 * If the URL is missing or the download or decoding fails, the bundled coin drawable is shown instead.
 *
 * @param size Icon size in dp.
 */
@Composable
fun RensarixCoinIconView(
    size: Int = 24
) {
    var iconBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    val cachedCoinIconData = Rensarix.cachedCoinIconData
    // Keyed on the cached bytes so decoding reruns only when they change. Undecodable bytes give
    // null and fall through to the download path.
    val cachedBitmap = remember(cachedCoinIconData) {
        cachedCoinIconData?.let { data ->
            runCatching { BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap() }.getOrNull()
        }
    }

    if (cachedBitmap != null) {
        Image(
            bitmap = cachedBitmap,
            contentDescription = Rensarix.coinName,
            modifier = Modifier.size(size.dp),
            contentScale = ContentScale.Fit
        )
        // Returning here skips the download effect entirely while a cached bitmap decodes.
        return
    }

    val coinIconURL = Rensarix.coinIconURL
    LaunchedEffect(coinIconURL) {
        // Reads the URL again and checks the cache, so no download happens if another caller
        // filled the cache in the meantime; cached bytes that did not decode are downloaded again.
        val url = Rensarix.coinIconURL
        if (url != null && Rensarix.cachedCoinIconData === cachedCoinIconData) {
            try {
                // Only the network read runs on the IO dispatcher; decoding happens on the
                // effect's own dispatcher.
                val loadedData = withContext(Dispatchers.IO) {
                    URL(url).readBytes()
                }
                val bitmap = BitmapFactory.decodeByteArray(loadedData, 0, loadedData.size)
                if (bitmap != null) {
                    // Bytes are cached only after they decode, so the cache never holds data that
                    // cannot be shown.
                    Rensarix.cachedCoinIconData = loadedData
                    iconBitmap = bitmap.asImageBitmap()
                } else {
                    loadFailed = true
                }
            } catch (e: Exception) {
                loadFailed = true
            }
        } else if (url == null) {
            loadFailed = true
        }
    }

    val loadedBitmap = iconBitmap
    if (loadedBitmap != null) {
        Image(
            bitmap = loadedBitmap,
            contentDescription = Rensarix.coinName,
            modifier = Modifier.size(size.dp),
            contentScale = ContentScale.Fit
        )
    } else if (loadFailed) {
        Image(
            painter = painterResource(R.drawable.yaycoin_center),
            contentDescription = Rensarix.coinName,
            modifier = Modifier.size(size.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        // An empty box of the same size keeps the layout stable while loading.
        Box(modifier = Modifier.size(size.dp))
    }
}
