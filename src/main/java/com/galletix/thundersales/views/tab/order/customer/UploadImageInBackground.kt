/*
 * Runs the activity's image upload on the IO dispatcher and suspends until it returns, then
 * dismisses the progress dialog. An exception skips the dismissal.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadImageInBackground(activity: CustomerDtlActivity, pg: ProgressDialog) {
    withContext(Dispatchers.IO) {
        activity.performUploadImg()
    }

    pg.dismiss()
}
