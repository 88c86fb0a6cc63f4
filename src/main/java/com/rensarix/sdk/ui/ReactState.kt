package com.rensarix.sdk.ui

/**
 * Internal state model for the react screen state machine.
 */
internal enum class ReactState { Startup, NoCameraAccess, GetReady, Recording, Preview, Uploading }
