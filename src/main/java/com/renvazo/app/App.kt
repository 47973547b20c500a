/*
 * Calls each app-wide singleton's initializer in a fixed order when the process starts.
 */
package com.renvazo.app

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        DeviceId.get(this)
        Events.init(this)
        Access.init(this)
        // Must run before any other Ads call, which would otherwise hit unset lateinit fields.
        Ads.init(this)
        Vpn.init(this)
    }
}
