/*
 * Waits 300 ms, runs processActivityResult on the IO dispatcher, then dismisses the progress
 * dialog.
 */
package com.galletix.thundersales.views.tab.home.eClaims

import android.app.ProgressDialog
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun dismissProgressAfterResult(progressDialog: ProgressDialog, activity: EClaimDtlActivity, data: Intent?){
    delay(300)
    withContext(Dispatchers.IO) {
        processActivityResult(activity, data)
    }
    // Runs only after the IO block completes; an exception there skips it.
    progressDialog.dismiss()
}
