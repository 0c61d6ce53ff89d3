/*
 * Holds the running Application in a static field from its onCreate on, so code without a Context
 * at hand, such as AppPreferences, can reach it; reading app earlier throws, since it is lateinit.
 */
package com.alrefen.shared

import android.app.Application
import android.content.Context

/**
 * The Application class named in the manifest; [app] is set once the process starts.
 */
class IPApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        lateinit var app: IPApp
            private set

        val applicationContext: Context
            get() = app.applicationContext
    }
}
