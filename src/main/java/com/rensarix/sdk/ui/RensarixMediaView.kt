package com.rensarix.sdk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

/**
 * The giveaway's media: the image cropped to fill, or for a video the clip played muted and
 * looping. The player is released when the view leaves composition or the URL changes.
 */
@Composable
fun RensarixMediaView(
    imageUrl: String?,
    videoUrl: String?,
    isVideo: Boolean,
    modifier: Modifier = Modifier,
) {
    if (isVideo && videoUrl != null) {
        LoopingVideo(videoUrl, volume = 0f, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, modifier)
    } else {
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Plays [uri] looping at [volume] with no controls. The player is released when the view leaves
 * composition or the URI changes.
 */
@Composable
internal fun LoopingVideo(uri: String, volume: Float, resizeMode: Int, modifier: Modifier) {
    val context = LocalContext.current
    val exoPlayer = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            this.volume = volume
            repeatMode = Player.REPEAT_MODE_ALL
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(exoPlayer) { PreviewVideoDisposer(exoPlayer) }
    AndroidView(
        factory = {
            PlayerView(it).apply {
                useController = false
                this.resizeMode = resizeMode
                player = exoPlayer
            }
        },
        modifier = modifier,
    )
}
