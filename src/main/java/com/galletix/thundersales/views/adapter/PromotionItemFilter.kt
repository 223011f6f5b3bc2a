/*
 * Narrows a list of PromotionItem objects to those whose text fields contain the words typed in a
 * query, then hands the narrowed list to a PromotionItemAdapter. The Android Filter base class
 * drives the flow: performFiltering builds the matching list off the UI thread, and publishResults
 * passes that list to the adapter and tells it to redraw. The list searched is held in filterList
 * and can be replaced through setFilterItemList, which affects only later filter runs. A null or
 * empty query gives back the whole list, one word is searched across four fields, and two to six
 * words are matched against fixed combinations of description, description2 and, for two words,
 * stock_code.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter

import com.galletix.thundersales.models.PromotionItem

/**
 * Keeps the list to search and the adapter that receives results; matching reads filterList but
 * never changes it, since matches go into a new list.
 */
class PromotionItemFilter(
        private var filterList: ArrayList<PromotionItem>,
        private var adapter: PromotionItemAdapter
) : Filter() {

    /**
     * Always returns a FilterResults whose values is an ArrayList<PromotionItem> and whose count
     * is that list's size, which is the shape publishResults casts back to.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {

        var results = FilterResults()

        // A null or zero-length query skips all matching and yields the unfiltered list.
        if (constraint != null && constraint.isNotEmpty()) {
            // Splitting on a single space means repeated or trailing spaces produce empty words,
            // and an empty word is contained in every string. For example "shirt " becomes
            // ["shirt", ""], takes the two-word path, and its second word matches any field.
            var filterString = constraint.toString().toLowerCase().split(" ")
            // A new list is built on each run.
            var filteredList = ArrayList<PromotionItem>()
            for (i in 0..filterList.size -1) {
                val item = filterList[i]
                // Several words (up to six): every word must be found in the item's text fields
                if (filterString.size > 1) {
                    // Two words match when both are in description, both in description2, or both
                    // in stock_code. A match spread over fields needs the first word in
                    // description, the second in description2, and one of the two also in
                    // stock_code. Example: "red shirt" and "shirt red" both match description "Red
                    // cotton shirt" through the first clause, because order inside one field does
                    // not matter.
                    if (filterString.size == 2) {
                        if ((item.description.toLowerCase().contains(filterString[0].toLowerCase()) && item.description.toLowerCase().contains(filterString[1].toLowerCase())) ||
                                (item.description2.toLowerCase().contains(filterString[0].toLowerCase()) && item.description2.toLowerCase().contains(filterString[1].toLowerCase())) ||
                                (item.stock_code.toLowerCase().contains(filterString[0].toLowerCase()) && item.stock_code.toLowerCase().contains(filterString[1].toLowerCase())) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase()) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.stock_code.toLowerCase().contains(filterString[0].toLowerCase())) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase()) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.stock_code.toLowerCase().contains(filterString[1].toLowerCase()))) {
                            filteredList.add(item)
                        }

                    } else if (filterString.size == 3){

                        // Three to six words share one rule: the words are cut at a single point,
                        // the words before the cut must be in description and the rest in
                        // description2. The alternatives try all words in description, all in
                        // description2, then each cut from before the last word down to after the
                        // first. For "a b c": all in description; all in description2; a and b in
                        // description with c in description2; a in description with b and c in
                        // description2. Across fields word order therefore matters, and stock_code
                        // and barcode are not checked.
                        if ((item.description.toLowerCase().contains(filterString[0].toLowerCase()) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase())) ||
                                (item.description2.toLowerCase().contains(filterString[0].toLowerCase()) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase())) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase()) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase())) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase()) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()))) {
                            filteredList.add(item)
                        }
                    } else if (filterString.size == 4) {
                        // Same cut rule for four words, giving five alternatives; because && binds
                        // tighter than ||, each line is still one whole alternative even though
                        // its parentheses close after the first contains call.
                        if ((item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description.toLowerCase().contains(filterString[3].toLowerCase()) ||
                                (item.description2.toLowerCase().contains(filterString[0].toLowerCase())) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase())) {
                            filteredList.add(item)
                        }
                    } else if (filterString.size == 5) {
                        // Five words, six alternatives, following the same cut rule.
                        if ((item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description.toLowerCase().contains(filterString[3].toLowerCase()) && item.description.toLowerCase().contains(filterString[4].toLowerCase()) ||
                                (item.description2.toLowerCase().contains(filterString[0].toLowerCase())) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase())) {
                            filteredList.add(item)
                        }
                    } else if (filterString.size == 6) {
                        // Six words, seven alternatives. With seven or more words no branch runs,
                        // so no item is added and the result is an empty list.
                        if ((item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description.toLowerCase().contains(filterString[3].toLowerCase()) && item.description.toLowerCase().contains(filterString[4].toLowerCase()) && item.description.toLowerCase().contains(filterString[5].toLowerCase()) ||
                                (item.description2.toLowerCase().contains(filterString[0].toLowerCase())) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) && item.description2.toLowerCase().contains(filterString[5].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description.toLowerCase().contains(filterString[3].toLowerCase()) && item.description.toLowerCase().contains(filterString[4].toLowerCase()) && item.description2.toLowerCase().contains(filterString[5].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) && item.description2.toLowerCase().contains(filterString[5].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) && item.description2.toLowerCase().contains(filterString[5].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) && item.description2.toLowerCase().contains(filterString[5].toLowerCase()) ||
                                (item.description.toLowerCase().contains(filterString[0].toLowerCase())) && item.description2.toLowerCase().contains(filterString[1].toLowerCase()) && item.description2.toLowerCase().contains(filterString[2].toLowerCase()) && item.description2.toLowerCase().contains(filterString[3].toLowerCase()) && item.description2.toLowerCase().contains(filterString[4].toLowerCase()) && item.description2.toLowerCase().contains(filterString[5].toLowerCase())) {
                            filteredList.add(item)
                        }
                    }
                } else {
                    // Only reached when the query has no space, so the whole constraint is the
                    // single word. It matches by substring on stock_code, barcode, description or
                    // description2, making this the only path that searches barcode. Example:
                    // "123" matches an item whose barcode contains "123" even if no description
                    // does.
                    if (item.stock_code.toLowerCase().contains(constraint.toString().toLowerCase()) || item.barcode.toLowerCase().contains(constraint.toString().toLowerCase()) ||item.description.toLowerCase().contains(constraint.toString().toLowerCase()) || item.description2.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredList.add(item)
                    }
                }
            }

            // count mirrors the size of the list placed in values.
            results.count = filteredList.size
            results.values = filteredList
        } else {
            // The source list object itself is returned, not a copy, so after publishResults the
            // adapter receives the same list instance that this filter searches.
            results.count = filterList.size
            results.values = filterList
        }

         return results
    }

    /**
     * Called on the UI thread once performFiltering has finished. The cast relies on
     * performFiltering always putting an ArrayList<PromotionItem> in values; notifyDataSetChanged
     * must follow filterPromoList so the list views are rebound to the new items.
     */
    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        adapter.filterPromoList(results.values as ArrayList<PromotionItem>)
        adapter.notifyDataSetChanged()
    }

    /**
     * Swaps the list used by later performFiltering calls; it does not run the filter or refresh
     * the adapter, so what is shown changes only when filtering is triggered again.
     */
    public fun setFilterItemList(listOfItem: ArrayList<PromotionItem>) {
        this.filterList = listOfItem
    }

}
