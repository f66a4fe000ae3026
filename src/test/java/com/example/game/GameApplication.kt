/*
 * Starts the SDK once per process, before any screen, and gives WorkManager a default
 * configuration.
 */
package com.example.game

import android.app.Application
import androidx.work.Configuration
import com.example.ad_lib.sdk.WCommercialSDK

/** The game's Application: starts the SDK (J1), and gives WorkManager its configuration (J23). */
class GameApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        step("J1 setOpenLog+init") { WCommercialSDK.setOpenLog(true); WCommercialSDK.init(this) }
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}

/** Runs one SDK call and prints how it ended (under Robolectric many stop early: hidden strings are empty). */
fun step(name: String, call: () -> Any?) = try {
    // call() runs inside the template, so a throw skips this print; catching Throwable also
    // reports errors such as a failed class initializer, with one level of cause.
    println("[game] $name -> ${call()}")
} catch (e: Throwable) {
    println("[game] $name stopped: $e${e.cause?.let { " <- $it" } ?: ""}")
}
