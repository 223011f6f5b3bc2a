/*
 * Narrows the full list of location quantities to the entries whose location text contains the
 * typed text, ignoring case, and passes the result to LocationQtyActivity's adapter. The matching
 * runs in performFiltering off the UI thread, and publishResults then refreshes the adapter on the
 * UI thread.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.StockLocationQty
import com.galletix.thundersales.views.tab.order.addtocart.location.LocationQtyActivity

class LocationQtyFilter(
        internal var filterList: ArrayList<StockLocationQty>,
        internal var adapter: LocationQtyActivity.LocationQtyAdapter
) : Filter() {

    // Filtering implementation
    override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
        val results = Filter.FilterResults()

        // Validation
        if (constraint != null && constraint.isNotEmpty()) {

            // Change to uppercase or lowercase to avoid case sensitivity
            val constraint = constraint.toString().toUpperCase()
            // Matches go into a new list, so the full filterList stays unchanged for the next
            // search.
            val filteredItems = ArrayList<StockLocationQty>()

            // Only the location field is compared. For example, "b2" is uppercased to "B2" and
            // matches a location "Bay B2".
            for (i in filterList.indices) {
                //validate
                if (filterList[i].location.toUpperCase().contains(constraint)) {
                    // Add matching location
                    filteredItems.add(filterList[i])
                }
            }

            results.count = filteredItems.size
            results.values = filteredItems
        }else {
            results.count = filterList.size
            // A null or empty constraint hands back the whole source list instance, which shows
            // every entry again.
            results.values = filterList
        }

        return results
    }

    override fun publishResults(
            constraint: CharSequence,
            results: Filter.FilterResults
    ) {
        // refresh adapter
        adapter.setLocationQtyList(results.values as ArrayList<StockLocationQty>)
        adapter.notifyDataSetChanged()
    }
}
