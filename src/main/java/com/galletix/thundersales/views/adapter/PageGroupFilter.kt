/*
 * Narrows a list of stock page groups by a case-insensitive substring match on each group's name
 * and hands the result to the group adapter. performFiltering builds the matching list from
 * filterList, then publishResults swaps that list into the adapter and asks it to redraw.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter

import com.galletix.thundersales.models.StockPageGroup
import com.galletix.thundersales.views.tab.order.addtocart.category.StockGroupActivity

import java.util.ArrayList

class PageGroupFilter(
    internal var filterList: ArrayList<StockPageGroup>,
    internal var adapter: StockGroupActivity.GroupAdapter
) : Filter() {

    //FILTERING OCURRS
    override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
        var constraint = constraint
        var results = Filter.FilterResults()
        //CHECK CONSTRAINT VALIDITY
        if (constraint != null && constraint.length > 0) {
            //CHANGE TO UPPER
            constraint = constraint.toString().toUpperCase()

            val filteredWorkers = ArrayList<StockPageGroup>()
            // Both the name and the constraint are upper-cased, so typing "tea" keeps a group
            // named "Green Tea".
            for (i in 0 until filterList.size) {
                //CHECK
                if (filterList[i].name.toUpperCase().contains(constraint)) {
                    filteredWorkers.add(filterList[i])
                }
            }
            results.count = filteredWorkers.size
            results.values = filteredWorkers
        } else {
            // A null or empty constraint returns filterList itself rather than a copy, so the
            // adapter ends up holding that same list object.
            results.count = filterList.size
            results.values = filterList

        }
        return results
    }

    override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
        adapter.setGroupList(results.values as ArrayList<StockPageGroup>)
        adapter.notifyDataSetChanged()
    }
}
