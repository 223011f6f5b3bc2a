/*
 * Loads every transaction that matches the given WHERE clause, sorted by ascending ID, on the IO
 * dispatcher. It then refreshes the list and dismisses the caller's dialog.
 */
package com.galletix.thundersales.views.tab.order

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun OrderFragment.loadTransList(whrSql: String, pg: ProgressDialog) {
    delay(150L)
    withContext(Dispatchers.IO) {
        transList = db.getAllTrans("", whrSql, " ORDER BY ID ASC")
    }
    reloadOrderListAdapter()
    pg.dismiss()
}
