/*
 * Waits 300 ms, queues activity.checking() for the UI thread, then dismisses the progress dialog.
 */
package com.galletix.thundersales.views.tab.home.eClaims

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun dismissProgressAfterSetup(progressDialog: ProgressDialog, activity: EClaimDtlActivity){
    delay(300)
    withContext(Dispatchers.IO) {
        // From this IO thread runOnUiThread only posts the call, so checking() may run after the
        // dialog is dismissed.
        activity.runOnUiThread {
            activity.checking()
        }
    }
    progressDialog.dismiss()
}
