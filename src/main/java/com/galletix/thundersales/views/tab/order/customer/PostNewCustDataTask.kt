/*
 * Suspending wrapper that hands posting of the new customer's data to the activity.
 */
package com.galletix.thundersales.views.tab.order.customer

suspend fun postNewCustDataTask(activity: CustomerDtlActivity) {
    activity.performPostCustData()
}
