/*
 * Waits 200 ms, shows placeholder texts from the UI thread, asks the activity for its last
 * location through the Google or HMS path, and then dismisses the progress dialog. Both functions
 * have the same body.
 */
package com.galletix.thundersales.views.modules.checkin

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Shows placeholder texts, requests the location from the available provider, then dismisses the dialog
suspend fun dismissAfterLastLocation(
    pg: ProgressDialog,
    activity: CheckInActivity
) {
    delay(200L)
    withContext(Dispatchers.IO) {
        // The block runs on an IO thread, so the view updates are posted to the UI thread.
        activity.runOnUiThread {
            activity.addressTxt.text = "Getting location..."
            activity.coordinateTxt.text = "Getting coordinate..."
        }

        // Google is preferred, and when neither service is available it falls back to
        // getLastLocation.
        if (activity.isGoogleAvailable) {
            activity.getLastLocation()
        } else if (activity.isHmsAvailable) {
            activity.hmsGetLastLocation()
        } else {
            activity.getLastLocation()
        }
    }
    // Runs only after withContext returns, back on the caller's dispatcher.
    pg.dismiss()
}

suspend fun dismissAfterHmsLocation(pg: ProgressDialog, activity: CheckInActivity) {
    delay(200L)
    withContext(Dispatchers.IO) {
        activity.runOnUiThread {
            activity.addressTxt.text = "Getting location..."
            activity.coordinateTxt.text = "Getting coordinate..."
        }

        if (activity.isGoogleAvailable) {
            activity.getLastLocation()
        } else if (activity.isHmsAvailable) {
            activity.hmsGetLastLocation()
        } else {
            activity.getLastLocation()
        }
    }
    pg.dismiss()
}
