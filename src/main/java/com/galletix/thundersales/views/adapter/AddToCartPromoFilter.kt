package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.Promotion
import java.util.Locale

/**
 * Filter for the promotions in the add-to-cart list: keeps those whose name contains the query,
 * ignoring case. A null or empty query returns the source list.
 */
class AddToCartPromoFilter(private var filterList: ArrayList<Promotion>, private var adapter: AddToCartAdapter) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        if (constraint != null && constraint.isNotEmpty()) {
            val query = constraint.toString().lowercase(Locale.getDefault())
            val listOfPromo = ArrayList(filterList.filter { it.name.lowercase(Locale.getDefault()).contains(query) })
            results.count = listOfPromo.size
            results.values = listOfPromo
        } else {
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.filterPromoList(results.values as ArrayList<Promotion>)
    }

    fun setFilterPromoList(listOfPromo: ArrayList<Promotion>) {
        filterList = listOfPromo
    }
}
