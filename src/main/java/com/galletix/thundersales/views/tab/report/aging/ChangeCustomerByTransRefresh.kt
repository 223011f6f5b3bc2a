/*
 * Rebuilds the aging report data through the activity's own generator.
 */
package com.galletix.thundersales.views.tab.report.aging

internal suspend fun changeCustomerByTransRefresh(activity: AgingReportActivity) {
    activity.generateAgingData()
}
