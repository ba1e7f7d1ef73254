/*
 * Creates a single NarrationEngine when the process starts and exposes it read-only, so every
 * activity shares one speech engine.
 */
package com.cytefen.commando

import android.app.Application

/** The app's Application: it holds the one NarrationEngine of the process. */
class CommandoApplication : Application() {

    lateinit var narrationEngine: NarrationEngine
        private set

    override fun onCreate() {
        super.onCreate()
        narrationEngine = NarrationEngine(this)
    }
}
