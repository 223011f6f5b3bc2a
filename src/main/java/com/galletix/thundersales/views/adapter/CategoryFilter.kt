package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.StockCategory
import com.galletix.thundersales.views.tab.order.addtocart.category.CategoryActivity

class CategoryFilter(
    internal var filterList: ArrayList<StockCategory>,
    internal var adapter: CategoryActivity.CategoryAdapter
) : Filter() {
    /**
     * Keeps rows whose stock_category or description contains the query, compared in upper case. A
     * null or empty query returns the source list unchanged.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        var results = FilterResults()

        if (constraint != null && constraint!!.isNotEmpty()) {

            var constraint = constraint.toString().toUpperCase()

            var filteredList: ArrayList<StockCategory> = ArrayList()
            for (i in 0..filterList.size - 1) {
                if (filterList.get(i).stock_category.toUpperCase().contains(constraint)
                    || filterList.get(i).description.toUpperCase().contains(constraint)
                ) {
                    filteredList.add(filterList[i])
                }
            }


            results.count = filteredList.size
            results.values = filteredList


        } else {
            results.count = filterList.size
            results.values = filterList
        }

        return results
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // The cast holds because both branches store an ArrayList<StockCategory>.
        adapter.setCategoryList(results.values as ArrayList<StockCategory>)
        adapter.notifyDataSetChanged()
    }
}
