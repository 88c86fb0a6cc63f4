/*
 * Every ReactState change gets the same transform: the incoming screen fades in while the outgoing
 * one fades out, whichever states are involved.
 */
package com.rensarix.sdk.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

// Cross-fade between the react screens.
internal object ReactStateTransition : (AnimatedContentTransitionScope<ReactState>) -> ContentTransform {

    override fun invoke(scope: AnimatedContentTransitionScope<ReactState>): ContentTransform =
        (fadeIn() togetherWith fadeOut())
}
