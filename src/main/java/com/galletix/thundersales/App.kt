package com.galletix.thundersales

import android.app.Application
import android.content.Context

/** Holds the application context for the parts that run without a screen (the printer ports). */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        lateinit var context: Context
    }
}
