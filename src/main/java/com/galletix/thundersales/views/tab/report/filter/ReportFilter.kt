/*
 * Narrows a list of report rows to those whose date text "d" or hour text "h" contain the words
 * typed by the user, ignoring case. ReportFilter extends Android's Filter, so performFiltering
 * builds the matching list on a worker thread and publishResults then passes it to the adapter on
 * the UI thread. The full source list is only read here and never changed. An empty or null query
 * returns the whole list, so the adapter shows every row again.
 */
package com.galletix.thundersales.views.tab.report.filter

import android.widget.Filter
import java.util.Locale

/**
 * filterList is the unfiltered source that each query is matched against. The adapter gets the
 * result through setFilterList followed by a refresh.
 */
class ReportFilter (private var filterList: ArrayList<HashMap<Any, Any>>, private var adapter: ReportFilterDtlActivity.ReportFilterDtlAdapter): Filter() {

    /**
     * The query is split on single spaces. One word matches a row if it appears in either field.
     * Two to four words must all appear, either all in one field or with the leading words in the
     * date and the trailing words in the hour. With five or more words no branch applies, so
     * nothing matches.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {

        // Shadows the parameter so the lowercased String can replace it. Later single-word
        // matching uses this value directly.
        var constraint = constraint
        // Both outcomes set count and values on this one object. publishResults only reads values.
        val results = FilterResults()

        // validate constraint
        if (constraint != null && constraint.isNotEmpty()) {

            // change constraint to lowercase
            constraint = constraint.toString().lowercase(Locale.getDefault())

            // store filter items
            val filteredPlayers = ArrayList<HashMap<Any, Any>>()

            // store constraint string to array with " "
            val array = constraint.split(" ").toTypedArray()

            // iterate thru filter list
            for (i in filterList.indices) {

                // get date and hour
                val dateText = filterList[i]["d"] as String
                // Every row must hold String values under both "d" and "h". A missing key or a
                // non-String value makes the cast throw and aborts filtering.
                val hourText = filterList[i]["h"] as String

                // Two spaces in a row, or a space at the end, produce empty tokens, and
                // contains("") is always true. For example "5 " splits into ["5", ""], so it
                // behaves like the single word "5" in either field.
                if (array.size > 1) {

                   // For two words any pairing is accepted. With tokens ["5", "9:"], date "mon 5"
                   // and hour "9:00", the date holds "5" and the hour holds "9:", so the third
                   // clause matches. The reverse order (date holds the second word, hour holds the
                   // first) is also accepted here but not for three or four words.
                   if(array.size == 2){

                       // if found both regardless on order
                       // compare [date] [hour] or [hour] [date]
                       if (
                           ((dateText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault()))
                                   && dateText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault()))) ||
                                   (hourText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())
                                           ) && hourText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault()))) ||
                                   (dateText.lowercase(Locale.getDefault())
                                       .contains(array[0].lowercase(Locale.getDefault())) &&
                                           hourText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault()))) ||
                                   (hourText.lowercase(Locale.getDefault())
                                       .contains(array[0].lowercase(Locale.getDefault())) &&
                                           dateText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())))
                                   )
                       ) {

                           // add match to filter record
                           filteredPlayers.add(filterList[i])
                       }
                   }else if(array.size == 3){
                       // if all parts are found in date, in hour,
                       // or split in order between [date] [hour]
                       if (
                           (
                                   (dateText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                           dateText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                           dateText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault()))) ||
                                           (hourText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault()))) ||
                                           (dateText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                                   dateText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault()))) ||
                                           (dateText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault())))
                                   )
                       ) {

                           // add match to filter record
                           filteredPlayers.add(filterList[i])
                       }
                   }else if(array.size == 4){
                       // if all parts are found in date, in hour,
                       // or split in order between [date] [hour]
                       if (
                           (
                                   (dateText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                           dateText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                           dateText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault())) &&
                                           dateText.lowercase(Locale.getDefault()).contains(array[3].lowercase(Locale.getDefault()))) ||

                                           (hourText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[3].lowercase(Locale.getDefault()))) ||

                                           (dateText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                                   dateText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                                   dateText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[3].lowercase(Locale.getDefault()))) ||

                                           (dateText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                                   dateText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[3].lowercase(Locale.getDefault()))) ||

                                           (dateText.lowercase(Locale.getDefault()).contains(array[0].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[1].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[2].lowercase(Locale.getDefault())) &&
                                                   hourText.lowercase(Locale.getDefault()).contains(array[3].lowercase(Locale.getDefault())))
                                   )
                       ) {

                           // add match to filter record
                           filteredPlayers.add(filterList[i])
                       }
                   }

                } else {

                    // if found in either [date] or [hour]
                    if (
                        dateText.lowercase(Locale.getDefault()).contains(constraint) ||
                        hourText.lowercase(Locale.getDefault()).contains(constraint)
                    ) {

                        // add match to filter record
                        filteredPlayers.add(filterList[i])
                    }
                }
            }

            // update to filter list count and values
            results.count = filteredPlayers.size
            // The count equals the size of the new list, which may be empty if no row matched.
            results.values = filteredPlayers

        }else{

            // update to filter list count and values
            results.count = filterList.size
            // The source list object itself is returned, not a copy. After an empty query the
            // adapter therefore holds the same list this filter keeps for later queries.
            results.values = filterList
        }

        // The framework passes this object unchanged to publishResults.
        return results
    }

    /**
     * Runs after performFiltering. results.values is always an ArrayList of row maps here, either
     * the new matches or the source list, so the unchecked cast holds for any result this class
     * produces.
     */
    override fun publishResults(constraint: CharSequence, results: FilterResults) {

        // changes in filtered list [searched items]
        // publish filter list in adapter
        adapter.setFilterList(results.values as ArrayList<HashMap<Any, Any>>)
        // Without this call the list view would keep drawing the previous rows even though the
        // adapter's data has been replaced.
        adapter.notifyDataSetChanged()
    }

}
