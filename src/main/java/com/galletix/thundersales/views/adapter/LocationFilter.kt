/*
 * Narrows the full stock location list to the entries whose location code or description contains
 * the typed text, ignoring case, and hands the result to LocationActivity's adapter. Android's
 * Filter runs performFiltering off the UI thread and then delivers its results to publishResults
 * on the UI thread.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.StockLocation
import com.galletix.thundersales.views.tab.order.addtocart.location.LocationActivity

class LocationFilter(internal var filterList: ArrayList<StockLocation>,
                     internal var adapter: LocationActivity.LocationAdapter) : Filter() {

    /*Filtering implementation*/
    override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
        val results = Filter.FilterResults()

        //validation
        if (constraint != null && constraint.isNotEmpty()) {

            // change to uppercase or lowercase to avoid case sensitivity
            val constraint = constraint.toString().toUpperCase()
            // A fresh list is built, so filterList itself is never changed and later searches
            // always start from every entry.
            val filteredItems = ArrayList<StockLocation>()

            // For example, typing "a1" becomes "A1" and matches a code "wa1", because both sides
            // are uppercased.
            for (i in filterList.indices) {
                //validate
                if (filterList[i].location_code.toUpperCase().contains(constraint)
                        || filterList[i].description.toUpperCase().contains(constraint)) {
                    // Add matching location
                    filteredItems.add(filterList[i])
                }
            }

            results.count = filteredItems.size
            results.values = filteredItems
        }else {
            results.count = filterList.size
            // A null or empty constraint returns the filterList instance itself, so every location
            // is shown again.
            results.values = filterList
        }
        return results
    }

    override fun publishResults(
            constraint: CharSequence,
            results: Filter.FilterResults
    ) {
        // refresh adapter
        adapter.setLocationList(results.values as ArrayList<StockLocation>)
        adapter.notifyDataSetChanged()
    }
}
