/*
 * Fetches the sync log from the remote API via the activity.
 */
package com.galletix.thundersales.views.tab.report.aging

internal suspend fun syncLogData(activity: AgingReportActivity) {
    activity.api.getSyncLogFromAPI()
}
