/*
 * Narrows a list of Stock records to those matching a typed query and passes the matches to a
 * StockTakeSearchAdapter. Android's Filter calls performFiltering on a worker thread, then calls
 * publishResults on the UI thread with that result, which goes to the adapter followed by a change
 * notice. The query is lowercased and split on single spaces, and the word count picks the rule:
 * one word is a substring test, and two or three words must each appear in some field. In
 * description mode, four or more words need a leading run in description and the rest in
 * description2. setFilterStockList swaps the source list between runs.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.Stock

/**
 * Filters stock against a space-separated query and hands the matches to the adapter. When
 * isSearchItemCode is true, searches look at stock_code only. This class
 * only reads filterList and never modifies it.
 */
class StockTakeSearchFilter(private var filterList: ArrayList<Stock>,
                            private var adapter: StockTakeSearchAdapter,
                            private val isSearchItemCode : Boolean) :
    Filter() {
    /**
     * Builds a new list of matches by walking filterList in order and returns it with its size; a
     * null or empty query skips matching and returns filterList itself.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        if (!constraint.isNullOrEmpty() && constraint!!.isNotEmpty()) {
            // filterQuery is read only by the one-word branches, where it equals the single word;
            // query holds the same lowercased text and feeds the split.
            val filterQuery = constraint.toString().toLowerCase()
            val stockListFiltered = ArrayList<Stock>()
            val query = constraint.toString().toLowerCase()
            // Splitting on one space keeps empty words: "red  cap" (two spaces) gives "red", ""
            // and "cap", and "cap " gives "cap" and "". An empty word is contained in every
            // string, so it matches any field and only moves the query into the branch for that
            // word count. For example, "cap " is judged by the two-word rule, which does not read
            // barcode.
            val words = query.split(" ")
            // Each stock is tested once and added at most once, so matches keep the order they
            // have in filterList.
            for (i in filterList.indices) {
                val stock = filterList[i];
                // Queries of two or more words take the branches below, chosen by words.size. With
                // isSearchItemCode true, five or more words search stock_code only; otherwise they
                // search description and description2 only.
                if (words.size > 1) {
                    if (words.size == 2) {
                        // With two words each must appear somewhere in stock_code, in any order
                        // and possibly overlapping: the words "12" and "23" both match a
                        // stock_code of "A123".
                        if (isSearchItemCode) {  //Search item code
                            if (stock.stock_code.toLowerCase().contains(words[0].toLowerCase()) &&
                                stock.stock_code.toLowerCase().contains(words[1].toLowerCase())
                            ) {
                                stockListFiltered.add(stock)
                            }
                        } else { //Search descriptions and item code
                            // Each word may be found in a different field: for "blue 500", a stock
                            // whose description holds "Blue paint" and whose stock_code holds
                            // "P500" matches, since "blue" is in description and "500" in
                            // stock_code. Barcode is not checked here.
                            if ((stock.description.toLowerCase().contains(words[0].toLowerCase())
                                        || stock.description2.toLowerCase()
                                    .contains(words[0].toLowerCase())
                                        || stock.stock_code.toLowerCase()
                                    .contains(words[0].toLowerCase()))
                                && (stock.description.toLowerCase().contains(words[1].toLowerCase())
                                        || stock.description2.toLowerCase()
                                    .contains(words[1].toLowerCase())
                                        || stock.stock_code.toLowerCase()
                                    .contains(words[1].toLowerCase()))
                            ) {
                                stockListFiltered.add(stock)
                            }
                        }
                    } else if (words.size == 3) {
                        // Same rule as the two-word case, extended so that all three words must
                        // occur in stock_code.
                        if (isSearchItemCode) {  //Search item code
                            if (stock.stock_code.toLowerCase().contains(words[0].toLowerCase()) &&
                                stock.stock_code.toLowerCase().contains(words[1].toLowerCase()) &&
                                stock.stock_code.toLowerCase().contains(words[2].toLowerCase())
                            ) {
                                stockListFiltered.add(stock)
                            }
                        } else { //Search descriptions and item code
                            // Same per-word rule as with two words: each of the three words must
                            // be found in description, description2 or stock_code, and each word
                            // may use a different field.
                            if ((stock.description.toLowerCase().contains(words[0].toLowerCase())
                                        || stock.description2.toLowerCase()
                                    .contains(words[0].toLowerCase())
                                        || stock.stock_code.toLowerCase()
                                    .contains(words[0].toLowerCase()))
                                && (stock.description.toLowerCase().contains(words[1].toLowerCase())
                                        || stock.description2.toLowerCase()
                                    .contains(words[1].toLowerCase())
                                        || stock.stock_code.toLowerCase()
                                    .contains(words[1].toLowerCase()))
                                && (stock.description.toLowerCase().contains(words[2].toLowerCase())
                                        || stock.description2.toLowerCase()
                                    .contains(words[2].toLowerCase())
                                        || stock.stock_code.toLowerCase()
                                    .contains(words[2].toLowerCase()))
                            ) {
                                stockListFiltered.add(stock)
                            }
                        }
                    } else if (words.size == 4) {
                        // Four words must all appear in stock_code, as in the two- and three-word
                        // cases.
                        if (isSearchItemCode) {  //Search item code
                            if (stock.stock_code.toLowerCase().contains(words[0].toLowerCase()) &&
                                stock.stock_code.toLowerCase().contains(words[1].toLowerCase()) &&
                                stock.stock_code.toLowerCase().contains(words[2].toLowerCase()) &&
                                stock.stock_code.toLowerCase().contains(words[3].toLowerCase())
                            ) {
                                stockListFiltered.add(stock)
                            }
                        } else { //Search descriptions only
                            // Because && binds tighter than ||, this is five AND chains joined by
                            // OR. Each chain picks a split point k: words[0] to words[k-1] must be
                            // in description and the rest in description2, for k of 4, 0, 3, 2 and
                            // 1. For "oak table 2 m", description "Oak table" and description2 "2
                            // m top" match with k of 2, but "m 2 oak table" fails on that stock,
                            // since "m" and "2" occur only in description2 yet come first.
                            // stock_code and barcode are not consulted.
                            if (stock.description.toLowerCase().contains(words[0].toLowerCase())
                                && stock.description.toLowerCase()
                                    .contains(words[1].toLowerCase())
                                && stock.description.toLowerCase()
                                    .contains(words[2].toLowerCase()) &&
                                stock.description.toLowerCase().contains(words[3].toLowerCase())
                                || stock.description2.toLowerCase()
                                    .contains(words[0].toLowerCase()) &&
                                stock.description2.toLowerCase().contains(words[1].toLowerCase()) &&
                                stock.description2.toLowerCase().contains(words[2].toLowerCase()) &&
                                stock.description2.toLowerCase().contains(words[3].toLowerCase())
                                || stock.description.toLowerCase()
                                    .contains(words[0].toLowerCase()) &&
                                stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                                stock.description.toLowerCase().contains(words[2].toLowerCase())
                                && stock.description2.toLowerCase()
                                    .contains(words[3].toLowerCase())
                                || stock.description.toLowerCase()
                                    .contains(words[0].toLowerCase()) &&
                                stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                                stock.description2.toLowerCase().contains(words[2].toLowerCase()) &&
                                stock.description2.toLowerCase().contains(words[3].toLowerCase())
                                || stock.description.toLowerCase()
                                    .contains(words[0].toLowerCase()) &&
                                stock.description2.toLowerCase()
                                    .contains(words[1].toLowerCase()) &&
                                stock.description2.toLowerCase().contains(words[2].toLowerCase()) &&
                                stock.description2.toLowerCase().contains(words[3].toLowerCase())
                            ) {
                                stockListFiltered.add(stock)
                            }
                        }
                    } else if (isSearchItemCode) {  //Search item code
                        if (words.all { stock.stock_code.toLowerCase().contains(it) }) {
                            stockListFiltered.add(stock)
                        }
                    } else if (words.size == 5) {
                        //Search descriptions only
                        if (stock.description.toLowerCase().contains(words[0].toLowerCase())
                            && stock.description.toLowerCase().contains(words[1].toLowerCase())
                            && stock.description.toLowerCase().contains(words[2].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[4].toLowerCase())
                            || stock.description2.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[2].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[4].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[2].toLowerCase())
                            && stock.description.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[4].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[2].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[4].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description2.toLowerCase()
                                .contains(words[2].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[4].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description2.toLowerCase()
                                .contains(words[1].toLowerCase())
                            && stock.description2.toLowerCase()
                                .contains(words[2].toLowerCase()) &&
                            stock.description2.toLowerCase()
                                .contains(words[3].toLowerCase())
                            && stock.description2.toLowerCase()
                                .contains(words[4].toLowerCase())
                        ) {
                            // Five words in description mode: the same prefix split as the
                            // four-word case, with six ORed chains covering k of 5, 0, 4, 3, 2 and
                            // 1, so some leading words must be in description and the remaining
                            // ones in description2.
                            stockListFiltered.add(stock)
                        }
                    } else if (words.size == 6) {
                        //Search descriptions only
                        if (stock.description.toLowerCase().contains(words[0].toLowerCase())
                            && stock.description.toLowerCase().contains(words[1].toLowerCase())
                            && stock.description.toLowerCase().contains(words[2].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[4].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[5].toLowerCase())
                            || stock.description2.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[2].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[4].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[5].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[2].toLowerCase())
                            && stock.description.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[4].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[5].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[2].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase()
                                .contains(words[4].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[5].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[2].toLowerCase()) &&
                            stock.description2.toLowerCase()
                                .contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[4].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[5].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description.toLowerCase().contains(words[1].toLowerCase()) &&
                            stock.description2.toLowerCase()
                                .contains(words[2].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[4].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[5].toLowerCase())
                            || stock.description.toLowerCase()
                                .contains(words[0].toLowerCase()) &&
                            stock.description2.toLowerCase()
                                .contains(words[1].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[2].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[3].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[4].toLowerCase()) &&
                            stock.description2.toLowerCase().contains(words[5].toLowerCase())
                        ) {
                            // Six words: seven ORed chains cover k of 6, 0, 5, 4, 3, 2 and 1 in
                            // the same way, which gives the same outcome as the general test used
                            // for longer queries.
                            stockListFiltered.add(stock)
                        }
                    } else {
                        //Search descriptions only
                        if ((0..words.size).any { k ->
                                words.take(k).all { stock.description.toLowerCase().contains(it) } &&
                                        words.drop(k).all { stock.description2.toLowerCase().contains(it) }
                            }) {
                            // Seven or more words: the any call tries every split k from 0 to
                            // words.size, needing take(k) all in description and drop(k) all in
                            // description2. With k of 0 every word must be in description2, and
                            // with k of words.size every word in description. For n words this is
                            // n+1 checks, each stopping at its first failing word.
                            stockListFiltered.add(stock)
                        }
                    }
                } else {
                    // One word, which means the query held no space, so filterQuery equals that
                    // word. In item-code mode the test is a plain substring check on stock_code.
                    if (isSearchItemCode) {  //Search item code
                        if (stock.stock_code.toLowerCase().contains(filterQuery)) {
                            stockListFiltered.add(stock)
                        }
                    } else { //Search item code, barcode and descriptions
                        // This one-word description-mode search is the only place barcode is read.
                        // A hit in any of the four fields is enough, so "4006" matches a stock
                        // whose barcode contains it even when no other field does.
                        if (stock.stock_code.toLowerCase().contains(filterQuery) ||
                            stock.barcode.toLowerCase().contains(filterQuery) ||
                            stock.description.toLowerCase().contains(filterQuery) ||
                            stock.description2.toLowerCase().contains(filterQuery)
                        ) {
                            stockListFiltered.add(stock)
                        }
                    }
                }
            }
            results.count = stockListFiltered.size
            // values carries the list built during this run, so the adapter gets a new list object
            // each time the query has text.
            results.values = stockListFiltered
        } else {
            // An empty or null query returns filterList itself, not a copy, so the adapter is
            // handed the same list object that this filter reads on later runs.
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    /**
     * Runs on the UI thread after performFiltering. The unchecked cast holds because both branches
     * of performFiltering store an ArrayList<Stock> in values.
     */
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        adapter.filterStockList(
            results.values as ArrayList<Stock>
        )
        // Tells the adapter its data changed, so attached views rebind to the list just passed in.
        adapter.notifyDataSetChanged()
    }

    /**
     * Replaces the source list that later filter runs read. It does not rerun the filter, so the
     * rows already shown stay until the filter is called again.
     */
    fun setFilterStockList(listOfStock: ArrayList<Stock>) {
        filterList = listOfStock
    }

}
