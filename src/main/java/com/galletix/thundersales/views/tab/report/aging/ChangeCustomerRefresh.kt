/*
 * Delegates the refresh entirely to the activity's aging data generation.
 */
package com.galletix.thundersales.views.tab.report.aging

internal suspend fun changeCustomerRefresh(activity: AgingReportActivity) {
    activity.generateAgingData()
}
