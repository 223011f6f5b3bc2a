/*
 * Follows the same steps as showImagesAfterResult: waits 300 ms, queues an image pager rebuild on
 * the UI thread, then dismisses the progress dialog.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun showImagesAfterResultAgain(activity: CustomerDtlActivity, pg: ProgressDialog) {
    delay(300)

    withContext(Dispatchers.IO) {
        activity.runOnUiThread {
            activity.createImageViewPager()
        }
    }

    pg.dismiss()
}
