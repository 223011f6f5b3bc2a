/*
 * Narrows PaymentCustActivity's knock-off list to the entries whose code or name contains the
 * typed text, ignoring case. performFiltering builds the list off the UI thread, and
 * publishResults passes it to the adapter's setCustomerList.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.CustPaymentKnockOff
import com.galletix.thundersales.views.modules.payment.PaymentCustActivity

class PaymentCustFilter(
    internal var filterList: ArrayList<CustPaymentKnockOff>,
    internal var adapter: PaymentCustActivity.PaymentCustAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()

        // Null or empty text returns filterList itself, so the whole list comes back.
        if (constraint != null && constraint.isNotEmpty()) {
            val query = constraint.toString().toLowerCase()

            val filteredCust = ArrayList<CustPaymentKnockOff>()
            for (item in filterList) {
                // Only cust_code and cust_name are searched: the query "c00" matches the code
                // "C001".
                if (item.cust_code.toLowerCase().contains(query) || item.cust_name.toLowerCase().contains(query)) {
                    filteredCust.add(item)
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

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        // The cast holds because both branches store an ArrayList<CustPaymentKnockOff>.
        adapter.setCustomerList(results.values as ArrayList<CustPaymentKnockOff>)
    }
}
