/*
 * Filters the driver list behind the driver screen's adapter, matching the typed text against each
 * driver's name and code without regard to case. Matching runs off the UI thread in
 * performFiltering, and publishResults passes the result to the adapter and redraws it.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.Driver
import com.galletix.thundersales.views.tab.order.summary.driver.DriverActivity

class DriverFilter(
    internal var filterList: ArrayList<Driver>,
    internal var adapter: DriverActivity.DriverAdapter
) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val result = FilterResults()
        if (constraint != null && constraint!!.length > 0) {
            val constraint = constraint.toString().toUpperCase()

            // This local list shadows the field only inside this block; the else branch still
            // reads the field, so an empty query returns the full driver list.
            val filterList: MutableList<Driver> = ArrayList()
            for (i in 0..this.filterList.size - 1) {
                // Both sides are uppercased, so a query "jo" becomes "JO" and matches a name
                // "John".
                if (this.filterList.get(i).name.toUpperCase()
                        .contains(constraint) || this.filterList.get(i).code.toUpperCase()
                        .contains(constraint)
                )
                    filterList.add(this.filterList.get(i))
            }


            result.count = filterList.size
            result.values = filterList
        } else {
            result.count = filterList.size
            result.values = filterList
        }
        return result
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        adapter.setList(results.values as ArrayList<Driver>)
        adapter.notifyDataSetChanged()
    }
}
