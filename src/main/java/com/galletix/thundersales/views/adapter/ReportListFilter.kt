/*
 * Narrows ReportFragment's sectioned report list as the user types. performFiltering walks the
 * flat list in order, remembers the latest header row, and keeps each matching report together
 * with its header. publishResults passes the result to setReportList.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.ListOfSection
import com.galletix.thundersales.views.tab.report.ReportFragment

/**
 * Keeps the reports whose name contains the query, ignoring case, each under its section header.
 * An empty query gives back the whole list.
 */
class ReportListFilter(
    internal var filterList: ArrayList<ListOfSection>,
    internal var adapter: ReportFragment.ReportCustomAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        val query = constraint?.toString()?.lowercase() ?: ""
        val filteredList = if (query.isEmpty()) filterList else ArrayList<ListOfSection>()
        if (query.isNotEmpty()) {
            // Holds the most recent header, so the source list must place each header before its
            // reports.
            var header: ListOfSection? = null
            for (item in filterList) {
                if (item.isHeader) header = item
                else if (item.name?.lowercase()?.contains(query) == true) {
                    // Adds each header once, just before its first match: for header A with
                    // matching reports r1 and r2 the result is A, r1, r2. A header with no
                    // matching report is left out.
                    if (header != null && !filteredList.contains(header)) filteredList.add(header)
                    filteredList.add(item)
                }
            }
        }
        results.count = filteredList.size
        results.values = filteredList
        return results
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.setReportList(results.values as ArrayList<ListOfSection>)
    }
}
