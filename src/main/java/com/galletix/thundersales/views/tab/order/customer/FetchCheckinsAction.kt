/*
 * Requests the customer's check-ins from the API by company id and customer code, and
 * CheckInListCallback stores the result and closes the dialog.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.app.ProgressDialog

import kotlinx.coroutines.CoroutineScope

internal class FetchCheckinsAction(
    private val activity: CustomerDtlActivity,
    private val pg: ProgressDialog,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.api.getCheckinFromAPI(
            activity.cust.company_id,
            activity.cust.cust_code,
            CheckInListCallback(activity, pg),
        )
    }
}
