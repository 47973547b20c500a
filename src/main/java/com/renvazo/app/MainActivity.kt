package com.renvazo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

/** The only activity. All UI is Compose. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restore after process death also passes a non-null bundle, so it logs nothing.
        if (savedInstanceState == null) Events.log("app_start") // first launch, not recreation

        enableEdgeToEdge()

        setContent { App() }
    }

    override fun onDestroy() {
        // While the tunnel is up, the session stays open without the activity.
        super.onDestroy()
        // The activity is finishing for good (not a configuration change) and
        // the tunnel is down: close the session.
        if (isFinishing && !isChangingConfigurations && !Vpn.up) Vpn.endSession()
    }
}
