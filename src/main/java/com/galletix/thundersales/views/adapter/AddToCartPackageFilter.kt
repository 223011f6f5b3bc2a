package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.StockPackage
import java.util.Locale

/**
 * Filter for the packages in the add-to-cart list: keeps those whose package code, barcode,
 * description or description2 contains the query, ignoring case. A null or empty query returns
 * the source list.
 */
class AddToCartPackageFilter(private var filterList: ArrayList<StockPackage>, private var adapter: AddToCartAdapter) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        if (constraint != null && constraint.isNotEmpty()) {
            val query = constraint.toString().lowercase(Locale.getDefault())
            val listOfPackage = ArrayList(filterList.filter {
                listOf(it.package_code, it.barcode, it.description, it.description2).any { s -> s.lowercase(Locale.getDefault()).contains(query) }
            })
            results.count = listOfPackage.size
            results.values = listOfPackage
        } else {
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.filterPackageList(results.values as ArrayList<StockPackage>)
    }

    fun setFilterPackageList(listOfPackage: ArrayList<StockPackage>) {
        filterList = listOfPackage
    }
}
