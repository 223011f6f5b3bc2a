/*
 * Narrows AgingCustActivity's customer list as the user types. performFiltering builds the
 * matching list on Filter's worker thread, and publishResults hands it to the adapter's
 * setCustomerList on the UI thread.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.views.tab.report.aging.AgingCustActivity

/**
 * Keeps the customers whose code or either name contains the query, ignoring case. An empty query
 * gives back the whole list.
 */
class AgingCustFilter(
    internal var filterList: ArrayList<Customer>,
    internal var adapter: AgingCustActivity.AgingCustAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        // A null constraint becomes an empty query, so it also gives the full list.
        val query = constraint?.toString()?.lowercase() ?: ""
        // The empty case passes filterList itself, not a copy, so the adapter then holds the
        // source list object.
        val filteredCust = if (query.isEmpty()) filterList else ArrayList(filterList.filter {
            // lowercase() does not depend on the device locale: query "tan" matches cust_name "TAN
            // TRADING".
            it.cust_code.lowercase().contains(query) || it.cust_name.lowercase().contains(query) ||
                it.cust_name2.lowercase().contains(query)
        })
        results.count = filteredCust.size
        results.values = filteredCust
        return results
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.setCustomerList(results.values as ArrayList<Customer>)
    }
}
