package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.StockBrand
import com.galletix.thundersales.views.tab.order.addtocart.brand.BrandActivity

class BrandFilter(
    internal var filterList: ArrayList<StockBrand>,
    internal var adapter: BrandActivity.BrandAdapter
) : Filter() {
    /**
     * Keeps rows whose stock_brand or description contains the query, compared in upper case. A
     * null or empty query returns the source list unchanged.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        var results = FilterResults()

        if (constraint != null && constraint!!.isNotEmpty()) {

            var constraint = constraint.toString().toUpperCase()

            var filteredList: ArrayList<StockBrand> = ArrayList()
            for (i in 0..filterList.size - 1) {
                if (filterList.get(i).stock_brand.toUpperCase().contains(constraint)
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
        // The cast holds because both branches store an ArrayList<StockBrand>.
        adapter.setBrandList(results.values as ArrayList<StockBrand>)
        adapter.notifyDataSetChanged()
    }
}
