package com.galletix.thundersales.views.modules.checkin

/**
 * Wraps stopLocationUpdates as a Runnable for posting to the UI thread.
 */
internal class StopLocationUpdatesRunnable(private val activity: CheckInActivity) : Runnable {
    override fun run() {
        activity.stopLocationUpdates()
    }
}
