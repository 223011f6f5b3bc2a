/*
 * Shows a progress dialog with a step count while syncAgingData and then syncLogData run one after
 * the other on the IO dispatcher. It then shows activity.api.syncResult in an alert that cannot be
 * cancelled. The caller's startCount is advanced once, between the two steps.
 */
package com.galletix.thundersales.views.tab.report.aging

import android.app.AlertDialog
import android.app.ProgressDialog
import com.galletix.thundersales.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun syncData(pg: ProgressDialog, activity: AgingReportActivity, startCount: Ref.IntRef, totalCount: Int) {
    pg.setMessage("${activity.getString(R.string.txt_syncing_data)}...${startCount.element}/$totalCount")
    pg.show()

    withContext(Dispatchers.IO) {
        syncAgingData(activity)
    }

    // With startCount 0 and totalCount 2, the message goes from 0/2 to 1/2 here. The count is not
    // advanced after the second step.
    startCount.element++
    pg.setMessage("${activity.getString(R.string.txt_syncing_data)}...${startCount.element}/$totalCount")

    withContext(Dispatchers.IO) {
        syncLogData(activity)
    }
    pg.dismiss()

    val builder = AlertDialog.Builder(activity)
    builder.setTitle(activity.getString(R.string.txt_sync_complete))
    builder.setMessage(activity.api.syncResult)
        .setCancelable(false)
        .setNegativeButton("Close") { di, id ->
            di.cancel()
            activity.api.syncResult = ""

            activity.initData(null)
        }
    builder.create().show()
}
