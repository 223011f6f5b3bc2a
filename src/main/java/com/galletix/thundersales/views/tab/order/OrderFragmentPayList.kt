/*
 * Shows a progress dialog the user cannot cancel, waits briefly, loads pay list data on the IO
 * dispatcher, then refreshes the order list and dismisses the dialog.
 */
package com.galletix.thundersales.views.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun OrderFragment.loadPayList() {
    val progress = ProgressDialog(activity).apply {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setMessage("Loading....")
        show()
    }
    delay(300L)
    withContext(Dispatchers.IO) { loadPayListData(this@loadPayList) }
    reloadOrderListAdapter()
    progress.dismiss()
}
