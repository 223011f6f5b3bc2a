/*
 * After a 200 ms pause, runs checkInWorkBlock for the given CheckInActivity on the IO dispatcher,
 * then dismisses the progress dialog.
 */
package com.galletix.thundersales.views.modules.checkin

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun dismissProgressAfterDelay(pg: ProgressDialog, activity: CheckInActivity) {
    // Delay for 200 milliseconds
    delay(200)
    withContext(Dispatchers.IO) {
        checkInWorkBlock(activity)
    }

    // Dismiss the progress dialog
    pg.dismiss()
}
