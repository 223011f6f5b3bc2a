/*
 * Filters the customer list behind the customer screen's adapter by typed search text and hands
 * the matches back to that adapter. Android runs performFiltering on a worker thread and
 * publishResults on the UI thread, where the result replaces the adapter's list and the view is
 * refreshed. filterList is searched whole on every query, so each search starts from all
 * customers, not the last result.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.Customer
import com.galletix.thundersales.views.tab.order.customer.CustomerActivity

class CustomerFilter(
    internal var filterList: ArrayList<Customer>,
    internal var adapter: CustomerActivity.CustAdapter
) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        var results = FilterResults()

        // A null or empty query skips matching and returns filterList itself, so clearing the
        // search brings back every customer.
        if (constraint != null && constraint!!.isNotEmpty()) {

            // Both the query and each field are lowercased, so "ABC" becomes "abc" and matches a
            // code of "abc01".
            var constraint = constraint.toString().toLowerCase()

            var filteredCust: ArrayList<Customer> = ArrayList()
            for (i in 0..filterList.size - 1) {
                // A customer is kept if its code, either name or any of the four address lines
                // contains the query; list order is kept.
                if (filterList.get(i).cust_code.toLowerCase()
                        .contains(constraint) || filterList.get(i).cust_name.toLowerCase()
                        .contains(constraint) || filterList.get(i).cust_name2.toLowerCase()
                        .contains(constraint)
                    || filterList.get(i).address1.toLowerCase()
                        .contains(constraint) || filterList.get(i).address2.toLowerCase()
                        .contains(constraint) || filterList.get(i).address3.toLowerCase()
                        .contains(constraint) || filterList.get(i).address4.toLowerCase()
                        .contains(constraint)
                ) {
                    filteredCust.add(filterList[i])
                }
            }


            results.count = filteredCust.size
            results.values = filteredCust


        } else {
            results.count = filterList.size
            results.values = filterList
        }

        return results
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        adapter.setCustomerList(results.values as ArrayList<Customer>)
        adapter.notifyDataSetChanged()
    }
}
