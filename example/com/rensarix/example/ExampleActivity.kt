package com.rensarix.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.ui.RensarixMapView

/** A host app's part: configure the SDK, set the user, show the map. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Rensarix.initialize("example-key", accountLinkingEnabled = true)
        Rensarix.setUser("example-user")
        setContent { RensarixMapView() }
    }
}
