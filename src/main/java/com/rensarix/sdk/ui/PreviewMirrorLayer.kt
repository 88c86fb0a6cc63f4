/*
 * A scaleX of -1 flips the drawn content left to right without changing its size.
 */
package com.rensarix.sdk.ui

import androidx.compose.ui.graphics.GraphicsLayerScope

// Mirrors the preview horizontally.
internal object PreviewMirrorLayer : (GraphicsLayerScope) -> Unit {

    override fun invoke(scope: GraphicsLayerScope) {
        scope.scaleX = -1f
    }
}
