/*
 * Filters the summary report's transactions by a case-insensitive substring match on transaction
 * number, customer code or customer name. Android runs performFiltering off the main thread and
 * publishResults on it, where the result replaces the adapter's list and refreshes it.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter

import com.galletix.thundersales.models.Trans
import com.galletix.thundersales.views.tab.report.summary.SummaryReportDtlActivity

import java.util.Locale

class SummaryRptFilter(internal var filterList : ArrayList<Trans>,
                       internal var adapter : SummaryReportDtlActivity.SummaryReportDtlAdapter) : Filter(){
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        var constraint = constraint
        val results = FilterResults()
        // A null or empty query returns filterList itself, not a copy. For example, "ab" matches
        // trans_no "INV-AB01".
        if (constraint!= null && constraint.isNotEmpty()){
            constraint = constraint.toString().lowercase(Locale.getDefault())
            val filteredtrans = ArrayList<Trans>()
            for (i in filterList.indices){
                if ( filterList[i].trans_no.lowercase(Locale.getDefault()).contains(constraint) ||
                    filterList[i].cust_code.lowercase(Locale.getDefault()).contains(constraint) ||
                    filterList[i].cust_name.lowercase(Locale.getDefault()).contains(constraint))
                {
                    filteredtrans.add(filterList[i])
                }
            }
            results.count = filteredtrans.size
            results.values = filteredtrans
        }else{
            results.count = filterList.size
            results.values = filterList
        }

        return results
    }
    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // The cast depends on performFiltering always storing an ArrayList of Trans in values.
        adapter.setReportList(results.values as ArrayList<Trans>)
        adapter.notifyDataSetChanged()
    }
}
