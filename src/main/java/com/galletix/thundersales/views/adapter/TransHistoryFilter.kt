/*
 * Searches the transaction history by a text query across one of three source lists, chosen by
 * transTypeID: 6 uses payments, 9 uses check-ins, and any other value uses transactions. Android's
 * Filter runs performFiltering off the main thread and then publishResults on it, which hands the
 * matches to the matching adapter method and refreshes the list. The setters swap the source lists
 * or type for later filter calls and do not re-filter themselves.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.CheckIn
import com.galletix.thundersales.models.Payment
import com.galletix.thundersales.models.Trans

class TransHistoryFilter(
    internal var transList: ArrayList<Trans>,
    internal var payList: ArrayList<Payment>,
    internal var checkInList: ArrayList<CheckIn>,
    internal var transTypeID: Int,
    internal var adapter: TransHistoryAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val result = FilterResults()
        if (transTypeID == 6) {
            // Matching is case-insensitive substring search over trans_no, cust_code and
            // cust_name; "ab" matches trans_no "INV-AB01".
            if (constraint != null && constraint.isNotEmpty()) {
                val constraint = constraint.toString().toUpperCase()
                val filterList = ArrayList<Payment>()

                for (index in 0 until payList.size) {
                    val obj = payList[index]

                    if (obj.trans_no.toUpperCase().contains(constraint) ||
                        obj.cust_code.toUpperCase().contains(constraint) ||
                        obj.cust_name.toUpperCase().contains(constraint)) {
                        filterList.add(obj)
                    }
                }

                result.count = filterList.size
                result.values = filterList
            } else {
                // A null or empty query returns the source list itself, not a copy, so the adapter
                // receives that same instance.
                result.count = payList.size
                result.values = payList
            }
        }
        else if (transTypeID == 9) {//checkin
            if (constraint != null && constraint.isNotEmpty()) {
                val constraint = constraint.toString().toUpperCase()
                val filterList = ArrayList<CheckIn>()

                for (index in 0 until checkInList.size) {
                    val obj = checkInList[index]

                    if (obj.trans_no.toUpperCase().contains(constraint) ||
                        obj.cust_code.toUpperCase().contains(constraint) ||
                        obj.cust_name.toUpperCase().contains(constraint)) {
                        filterList.add(obj)
                    }
                }

                result.count = filterList.size
                result.values = filterList
            } else {
                result.count = checkInList.size
                result.values = checkInList
            }
        }
        else {
            //constraint is the search string
            if (constraint != null && constraint.isNotEmpty()) {
                val constraint = constraint.toString().toUpperCase()
                val filterList = ArrayList<Trans>()

                for (index in 0 until transList.size) {
                    val obj = transList[index]

                    // Transactions are also matched on remark1, which payments and check-ins are
                    // not.
                    if (obj.trans_no.toUpperCase().contains(constraint) ||
                        obj.cust_code.toUpperCase().contains(constraint) ||
                        obj.cust_name.toUpperCase().contains(constraint) ||
                        obj.remark1.toUpperCase().contains(constraint)

                    ) {
                        filterList.add(obj)
                    }
                }
                result.count = filterList.size
                result.values = filterList
            } else {
                result.count = transList.size
                result.values = transList
            }
        }

        return result
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // transTypeID is read again here, so it must equal the value used during filtering, or the
        // results go to the wrong adapter method.
        if (transTypeID == 6) {
            adapter.filterPaymentList(results.values as ArrayList<Payment>)
        }
        else if (transTypeID == 9) {
            adapter.filterCheckInList(results.values as ArrayList<CheckIn>)
        }
        else {
            adapter.filterTransList(results.values as ArrayList<Trans>)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Takes effect on the next filter call; results already computed keep the old type's list.
     */
    fun setTypeID(type: Int) {
        transTypeID = type
    }

    /**
     * Replaces the list searched by later calls; current results are unchanged until the filter
     * runs again.
     */
    fun setFilterTransList(tempList: ArrayList<Trans>) {
        transList = tempList
    }

    fun setFilterPaymentList(tempList: ArrayList<Payment>) {
        payList = tempList
    }

    fun setFilterCheckInList(tempList: ArrayList<CheckIn>) {
        checkInList = tempList
    }
}
