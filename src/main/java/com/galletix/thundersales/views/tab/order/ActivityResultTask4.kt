/*
 * Waits 200 ms, reloads the cart detail list on the IO dispatcher, then refreshes the summary
 * fragment and dismisses the progress dialog.
 */
package com.galletix.thundersales.views.tab.order

import android.app.ProgressDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ActivityResultTask4(private val activity: CartListingActivity, private val pg: ProgressDialog) {
    suspend fun execute() {
        delay(200)

        withContext(Dispatchers.IO) {
            activity.loadTransDtlList()
        }
        // This runs back on the caller's dispatcher only after the reload has finished.
        activity.callSummaryDtlFragment()
        pg.dismiss()
    }
}
