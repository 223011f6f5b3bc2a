package com.galletix.thundersales.views.tab.home.dashboard

import android.app.ProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The dashboard's load block: builds the chart page off the main thread (loadChartHtml posts it to
 * the web view), then closes the dialog.
 */
internal fun DashboardDataLoader(
    progressDialog: ProgressDialog,
    activity: DashboardActivity
): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.IO) {
        activity.loadChartHtml()
    }
    progressDialog.dismiss()
}
