/*
 * Narrows a list of PromotionItem records by a typed search string for PackageAdapter, using the
 * Android Filter base class. A call to filter() runs performFiltering, which lowercases the query,
 * splits it on spaces and tests each item's stock_code, description and description2 against the
 * words. publishResults then tells the adapter to redraw. The list searched is held in filterList,
 * which is set at construction and can be replaced through setFilterItemList before the next
 * search.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.PromotionItem

/**
 * filterList is the unfiltered source that every search scans from the start, so a search never
 * narrows an earlier result; adapter is the one told to refresh after each search.
 */
class PackageFilter(private var filterList: ArrayList<PromotionItem>,
                    private var adapter: PackageAdapter
) : Filter() {

    /**
     * Android runs this on a worker thread when filter() is called. A null or empty query returns
     * the whole source list. Any other query builds a new list of each item whose fields contain
     * the query words.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // This object is returned to the platform, which hands it on to publishResults.
        val results = FilterResults()
        if (constraint != null && constraint.isNotEmpty()) {
        // Shadows the parameter with a var so it can be replaced by its lowercased String; the
        // shadow exists only inside this branch.
        var constraint = constraint
        // Lowercasing once here makes matching case-insensitive, since each field is also
        // lowercased before its contains test; for example, the query "Coca Cola" becomes "coca
        // cola".
        constraint = constraint.toString().toLowerCase()
        // The split is on a single space character, so "coca  cola" with two spaces yields three
        // entries, the middle one empty, and is handled by the three-word branch; a trailing space
        // likewise adds an entry. The entries are already lowercase, so the toLowerCase calls on
        // them below return the same text.
        val arrayFilter = constraint.split(" ").toTypedArray()
        val filteredModels = ArrayList<PromotionItem>()
        // Items are tested in source order and appended as they pass, so the result keeps that
        // order and holds an item twice only if the source does.
        for (item in filterList) {
            // More than one word takes the per-count branches below. A single word goes to the
            // else branch, which accepts an item when any one of stock_code, description or
            // description2 contains it.
            if(arrayFilter.size > 1){
                if(arrayFilter.size == 2) {
                    // Two words match when one field holds both, be it description, description2
                    // or stock_code. They also match when description holds the first word,
                    // description2 the second, and stock_code holds either word. Example: "coca
                    // 600" against description "coca cola", description2 "600 ml" and stock_code
                    // "CC600" passes the split case, because the lowercased stock code "cc600"
                    // contains "600".
                    if (((item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())) ||
                            (item.description2.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())) ||
                            (item.stock_code.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.stock_code.toLowerCase().contains(arrayFilter[1].toLowerCase())) ||
                                       ((item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.stock_code.toLowerCase().contains(arrayFilter[0].toLowerCase()))) ||
                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.stock_code.toLowerCase().contains(arrayFilter[1].toLowerCase()))))
                        // The whole test is one condition, so each item is added at most once per
                        // search.
                        filteredModels.add(item)
                } else if(arrayFilter.size == 3) {
                    // three words only match when description or description2 holds the first one
                    if (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                            || item.description2.toLowerCase().contains(arrayFilter[0].toLowerCase())) {
                    // The split between fields follows word order: the first k words are looked
                    // for in description and the rest in description2, for k of 3, 0, 2 or 1, and
                    // stock_code is not tested. Example: "coca cola 600" matches description "coca
                    // cola" with description2 "600 ml" through k = 2. It does not match
                    // description "600 coca" with description2 "cola", since no split puts all
                    // three words in place.
                    if ((item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())) ||
                            (item.description2.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())) ||
                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())) ||
                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())))
                        filteredModels.add(item)
                    }
                } else if(arrayFilter.size == 4) {
                    // Four words use the same prefix rule: all in description, all in
                    // description2, or the first three, two or one in description with the
                    // remaining ones in description2. stock_code plays no part here.
                    if ((item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[3].toLowerCase())) ||
                            (item.description2.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())) ||
                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())) ||
                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())) ||
                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())))
                        filteredModels.add(item)
                } else if(arrayFilter.size == 5) {
                    // Five words repeat the rule with prefixes of five, zero, four, three, two and
                    // one words in description, giving six alternatives. For example, words a b c
                    // d e pass through the two-word prefix when description holds a and b and
                    // description2 holds c, d and e.
                    if ((item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[4].toLowerCase())) ||

                            (item.description2.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())))
                        filteredModels.add(item)

                } else if(arrayFilter.size == 6) {
                    // Six words give seven alternatives, one per prefix length from six down to
                    // zero. Supporting a larger word count means adding another branch that
                    // follows this pattern, since each count has its own branch.
                    if ((item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[4].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[5].toLowerCase())) ||

                            (item.description2.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[5].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[4].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[5].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[5].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[5].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[5].toLowerCase())) ||

                            (item.description.toLowerCase().contains(arrayFilter[0].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[1].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[2].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[3].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[4].toLowerCase())
                                    && item.description2.toLowerCase().contains(arrayFilter[5].toLowerCase())))
                        filteredModels.add(item)
                }

            } else {
                //check if it contains constraint
                if (item.stock_code.toLowerCase().contains(constraint)
                    || item.description.toLowerCase().contains(constraint)
                    || item.description2.toLowerCase().contains(constraint)
                ) {
                    //add filtered data to list
                    filteredModels.add(item)
                }
            }
        }

        // Count and values both come from the newly built list, so a search with no hits reports
        // count 0 and an empty list rather than the full source.
        results.count = filteredModels.size
        results.values = filteredModels
    } else {
        // With no query the source list itself is returned, not a copy, so the receiver gets the
        // same object that filterList refers to.
        results.count = filterList.size
        results.values = filterList
    }

return results
}

/**
 * The platform calls this on the main thread after performFiltering returns. It only calls
 * notifyDataSetChanged on the adapter; neither results nor constraint is read here.
 */
override fun publishResults(constraint: CharSequence, results: FilterResults) {
    adapter.notifyDataSetChanged()
}

/**
 * Stores the given list by reference, so the next search scans it, and later changes its owner
 * makes to that list are seen by later searches as well.
 */
fun setFilterItemList(listOfItem : ArrayList<PromotionItem>) {
    filterList = listOfItem
}
}
