/*
 * After a short pause, resets the address and coordinate labels to placeholders and asks the
 * available provider for the last location again, then dismisses the progress dialog.
 */
package com.galletix.thundersales.views.modules.checkin

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun reloadData(activity: CheckInActivity, pg: ProgressDialog) {
    delay(200)
    withContext(Dispatchers.IO) {

        activity.runOnUiThread {
            // The checkout labels are reset only during checkout when the check-in isn't being
            // reloaded; otherwise the check-in labels are reset.
            if (activity.isCheckOut && !activity.isReloadCheckin) {
                activity.checkOutAddressTxt.setText("Getting location...")
                activity.checkOutCoordinateTxt.setText("Getting coordinate...")
            } else {
                activity.addressTxt.setText("Getting location...")
                activity.coordinateTxt.setText("Getting coordinate...")
            }
        }

        if (activity.isGoogleAvailable) {
            activity.getLastLocation()
        } else if (activity.isHmsAvailable) {
            activity.hmsGetLastLocation()
        } else {
            //no service provider
            activity.getLastLocation()
        }
    }

    pg.dismiss()

}
