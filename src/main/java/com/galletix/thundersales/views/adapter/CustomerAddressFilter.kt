/*
 * Narrows DeliveryAddressActivity's list of customer addresses to those that match the typed text.
 * The match runs off the UI thread in performFiltering, and publishResults hands the result to the
 * adapter's setCustInfoList.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.CustomerInfo
import com.galletix.thundersales.views.tab.order.summary.deliveryAddress.DeliveryAddressActivity

class CustomerAddressFilter(internal var filterList: ArrayList<CustomerInfo>,
                            internal var adapter: DeliveryAddressActivity.DeliveryAddressAdapter) : Filter() {

    /*Filtering implementation*/
    override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
        val results = Filter.FilterResults()

        // Null or empty text returns filterList itself, so clearing the search shows every address
        // again.
        if (constraint != null && constraint.isNotEmpty()) {
            // Case-insensitive match on the branch code, branch name or any address line
            val constraint = constraint.toString().toUpperCase()
            val filteredItems = ArrayList<CustomerInfo>()

            for (info in filterList) {
                // The six fields are joined with spaces into one string, so a query can span
                // neighbouring fields: "B01 MAIN" matches branch_code "B01" followed by a
                // branch_name that starts with "Main".
                val text = "${info.branch_code} ${info.branch_name} ${info.address1} ${info.address2} ${info.address3} ${info.address4}"
                // Both sides are upper-cased the same way, so a match ignores case.
                if (text.toUpperCase().contains(constraint)) {
                    filteredItems.add(info)
                }
            }

            results.count = filteredItems.size
            results.values = filteredItems
        } else {
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
        // refresh adapter
        adapter.setCustInfoList(results.values as ArrayList<CustomerInfo>)
    }
}
