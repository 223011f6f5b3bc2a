/*
 * Fetches aging data from the remote API via the activity.
 */
package com.galletix.thundersales.views.tab.report.aging

internal suspend fun syncAgingData(activity: AgingReportActivity) {
    activity.api.getAgingFromAPI()
}
