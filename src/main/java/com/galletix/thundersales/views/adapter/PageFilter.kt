/*
 * Filters StockPageGroup items for a StockPageAdapter by case-insensitive substring match on name,
 * stock_group or description. performFiltering builds the result from filterList, then
 * publishResults hands it to the adapter through setTempList and triggers a redraw. updateList
 * swaps the source list used by later filter runs.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter

import com.galletix.thundersales.models.StockPageGroup

class PageFilter(
    internal var filterList: ArrayList<StockPageGroup>,
    private var adapter: StockPageAdapter): Filter() {

    override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {

        var charString = constraint

        val results = Filter.FilterResults()

        // A null or empty query returns filterList itself. Otherwise, for example, the query "ab"
        // matches a group whose stock_group is "CAB".
        if (charString != null && charString.isNotEmpty()) {
            charString = charString.toString().toUpperCase()

            val filtered = ArrayList<StockPageGroup>()
            val size = filterList.size
            var group: StockPageGroup
            for (i in 0 until size) {

                if (filterList[i].name.toUpperCase().contains(charString) ||
                    filterList[i].stock_group.toUpperCase().contains(charString) ||
                    filterList[i].description.toUpperCase().contains(charString)) {
                    group = filterList[i]
                    filtered.add(group)
                }
            }
            results.count = filtered.size
            results.values = filtered
        } else {
            results.count = filterList.size
            results.values = filterList
        }

        return results
    }

    override fun publishResults(
        constraint: CharSequence,
        results: Filter.FilterResults) {

        adapter.setTempList(results.values as ArrayList<StockPageGroup>)
        adapter.notifyDataSetChanged()

    }

    /**
     * Affects only the next filter run; the current results are not recomputed.
     */
    fun updateList(tempList: ArrayList<StockPageGroup>) {
        this.filterList = tempList
    }
}
