/*
 * Handles the check-in API result by keeping it on the activity and then closing the progress
 * dialog.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.ProgressDialog

import com.galletix.thundersales.models.CheckIn

internal class CheckInListCallback(
    private val activity: CustomerDtlActivity,
    private val pg: ProgressDialog,
) : (ArrayList<CheckIn>?) -> Unit {
    override fun invoke(list: ArrayList<CheckIn>?) {
        // A null list leaves the current locationList unchanged.
        list?.let { activity.locationList = it }
        activity.runOnUiThread(DismissDialogRunnable(pg))
    }
}
