/*
 * Searches stock groups for the group screen's adapter, matching the typed text without regard to
 * case against each group's stock_group value and description. The matches replace the adapter's
 * list in publishResults, which then redraws it.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.StockGroup
import com.galletix.thundersales.views.tab.order.addtocart.group.GroupActivity

class GroupFilter(
    internal var filterList: ArrayList<StockGroup>,
    internal var adapter: GroupActivity.GroupAdapter
) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        var results = FilterResults()

        // With no query, the original filterList is returned unchanged, so every group shows
        // again.
        if (constraint != null && constraint!!.isNotEmpty()) {

            var constraint = constraint.toString().toUpperCase()

            var filteredGroupList: ArrayList<StockGroup> = ArrayList()
            for (i in 0..filterList.size - 1) {
                // Substring match: a query "bev" becomes "BEV" and keeps a group whose description
                // is "Beverages".
                if (filterList.get(i).stock_group.toUpperCase().contains(constraint)
                    || filterList.get(i).description.toUpperCase().contains(constraint)
                ) {
                    filteredGroupList.add(filterList[i])
                }
            }


            results.count = filteredGroupList.size
            results.values = filteredGroupList


        } else {
            results.count = filterList.size
            results.values = filterList
        }

        return results
    }

    /**
     * The cast holds because both branches store an ArrayList in values.
     */
    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        adapter.setGroupList(results.values as ArrayList<StockGroup>)
        adapter.notifyDataSetChanged()
    }
}
