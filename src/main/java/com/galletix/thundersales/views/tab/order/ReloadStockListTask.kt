/*
 * Reloads the activity's stock list after a short delay. The load runs on the IO dispatcher, and
 * the adapter refresh runs back in the caller's context. The progress dialog is dismissed last.
 */
package com.galletix.thundersales.views.tab.order

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ReloadStockListTask(private val activity: AddToCartActivity, private val filterBy: Int, private val filterByValues: Array<String>) {

    suspend operator fun invoke() {
        delay(200)
        withContext(Dispatchers.IO) {
            activity.loadStockList(filterBy, filterByValues)
        }
        activity.changeAdapterView()
        activity.addCartAdapter!!.notifyDataSetChanged()
        //after notify then query again
        val sv = activity.searchView
        if (sv != null) {
            val searchQuery = if (sv.query.isNotEmpty()) sv.query else ""
            // Resubmitting a non-empty query reapplies the search filter to the freshly loaded
            // list.
            if (searchQuery.isNotEmpty()) {
                sv.setQuery(sv.query, true)
            }
        }
        activity.proDialog.dismiss()
    }

}
