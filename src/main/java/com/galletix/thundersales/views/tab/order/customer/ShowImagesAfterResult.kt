/*
 * After a 300 ms pause, hands an image pager rebuild to the activity's UI thread from the IO
 * dispatcher, then dismisses the progress dialog.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun showImagesAfterResult(activity: CustomerDtlActivity, pg: ProgressDialog) {
    delay(300)

    withContext(Dispatchers.IO) {
        activity.runOnUiThread {
            activity.createImageViewPager()
        }
    }

    pg.dismiss()
}
