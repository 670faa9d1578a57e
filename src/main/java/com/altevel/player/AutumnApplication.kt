package com.altevel.player

import android.app.Application

/**
 * Installs crash recovery before any activity is created.
 */
class AutumnApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity, so crashes in every activity are covered.
        CrashRecovery.install(this)
    }
}
