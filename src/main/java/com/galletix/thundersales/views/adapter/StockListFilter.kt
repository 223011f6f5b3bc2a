/*
 * Narrows a Stock list to the entries that match a typed query and hands the result to
 * StockListAdapter to redisplay. performFiltering lowercases the query, splits it on single spaces
 * and picks a matching rule by word count. One word is a substring test across several fields. Two
 * or three words let each word sit in any of description, description2 or stock_code. Four or more
 * words need a leading run of the words in description and the rest in description2.
 * publishResults passes the matched list to the adapter and asks it to redraw, while filterList
 * holds the source list, which setFilterStockList can swap between runs.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.Stock

/**
 * Android Filter over a list of Stock that pushes its matches into the adapter. When
 * isSearchItemCode is true, queries are matched against stock_code alone.
 */
class StockListFilter(
    private var filterList: ArrayList<Stock>,
    private var adapter: StockListAdapter,
    private val isSearchItemCode :Boolean
) :Filter() {


    /**
     * Replaces the list that later performFiltering calls search. It does not refilter or notify
     * the adapter, so the shown rows stay as they are until the next filter request.
     */
    fun setFilterStockList(listOfStock : ArrayList<Stock>) {
        this.filterList = listOfStock
    }

    /**
     * Android calls this for each filter request off the main thread and hands the returned
     * FilterResults to publishResults. Matching ignores case because the query words and every
     * compared field are lowercased before contains() is checked.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {

        val results = FilterResults()

        // Null and empty queries skip matching and go to the else branch, which returns the whole
        // list. A query of one space is not empty: it splits into two empty words, and every
        // string contains the empty string, so every stock matches.
        if (constraint != null && constraint.isNotEmpty()){

            // Each space-separated word of the query has to be found in the stock
            val charSeq = constraint.toString().lowercase().split(" ").toTypedArray()
            // Matches are collected in filterList order. Each stock is tested once by a single
            // branch, so it is added at most once.
            val filterModels = ArrayList<Stock>()

            // The word count is fixed for the whole run, so every stock goes through the same
            // branch below.
            for(i in filterList.indices){

                val filterModel = filterList[i]

                // Only charSeq.size picks the rule, and the whole query string is reused only in
                // the one-word branches. Splitting on a single space turns a trailing or doubled
                // space into an empty word that every field contains. For example, "bolt " is two
                // words, so outside item-code mode it matches bolt in description, description2 or
                // stock_code but no longer looks at barcode.
                if (charSeq.size > 1){

                    // Two and three words use the loosest rule: each word may be found in a
                    // different field, and the order of the words does not matter.
                    if ( charSeq.size == 2){

                        // isSearchItemCode is checked inside each of the two-, three- and
                        // four-word branches, but only once before the five- and six-word
                        // branches. Item-code mode therefore never reaches the explicit
                        // description checks for five or six words.
                        if (isSearchItemCode){

                            // In item-code mode every word must occur somewhere in stock_code, in
                            // any order and possibly overlapping. For example, "ab 12" matches
                            // code "AB-0012".
                            if ( filterModel.stock_code.lowercase().contains(charSeq[0].lowercase()) &&
                                filterModel.stock_code.lowercase().contains(charSeq[1].lowercase())){
                                filterModels.add(filterModel)
                            }

                        }else{

                            // Each parenthesised group tests one word against description,
                            // description2 and stock_code, and both groups must hold. For example,
                            // "m8 zinc" matches a stock with stock_code "M8-40" and description
                            // "Zinc bolt", even though no single field holds both words.
                            if (
                                (filterModel.description.lowercase().contains(charSeq[0].lowercase()) ||
                                        filterModel.description2.lowercase().contains(charSeq[0].lowercase()) ||
                                        filterModel.stock_code.lowercase().contains(charSeq[0].lowercase()))

                                &&

                                (filterModel.description.lowercase().contains(charSeq[1].lowercase()) ||
                                        filterModel.description2.lowercase().contains(charSeq[1].lowercase()) ||
                                        filterModel.stock_code.lowercase().contains(charSeq[1].lowercase()))

                            ){
                                filterModels.add(filterModel)
                            }

                        }

                    }else if ( charSeq.size == 3){

                        // Three words follow the two-word rules with one more word to find, in
                        // either mode.
                        if (isSearchItemCode){

                            if ( filterModel.stock_code.lowercase().contains(charSeq[0].lowercase()) &&
                                filterModel.stock_code.lowercase().contains(charSeq[1].lowercase()) &&
                                filterModel.stock_code.lowercase().contains(charSeq[2].lowercase())){
                                filterModels.add(filterModel)
                            }

                        }else{

                            // There is one group per word, and any of the three fields satisfies a
                            // group.
                            if (
                                (filterModel.description.lowercase().contains(charSeq[0].lowercase()) ||
                                        filterModel.description2.lowercase().contains(charSeq[0].lowercase()) ||
                                        filterModel.stock_code.lowercase().contains(charSeq[0].lowercase()))

                                &&

                                (filterModel.description.lowercase().contains(charSeq[1].lowercase()) ||
                                        filterModel.description2.lowercase().contains(charSeq[1].lowercase()) ||
                                        filterModel.stock_code.lowercase().contains(charSeq[1].lowercase()))

                                &&

                                (filterModel.description.lowercase().contains(charSeq[2].lowercase()) ||
                                        filterModel.description2.lowercase().contains(charSeq[2].lowercase()) ||
                                        filterModel.stock_code.lowercase().contains(charSeq[2].lowercase()))
                            ){
                                filterModels.add(filterModel)
                            }

                        }

                    }else if ( charSeq.size == 4){

                        // From four words on, the rule outside item-code mode changes. stock_code
                        // is no longer searched, and the words must split in order: a leading run
                        // found in description and the remaining run in description2.
                        if (isSearchItemCode){

                            // Item-code mode still requires all four words inside stock_code.
                            if ( filterModel.stock_code.lowercase().contains(charSeq[0].lowercase()) &&
                                filterModel.stock_code.lowercase().contains(charSeq[1].lowercase()) &&
                                filterModel.stock_code.lowercase().contains(charSeq[2].lowercase()) &&
                                filterModel.stock_code.lowercase().contains(charSeq[3].lowercase())){
                                filterModels.add(filterModel)
                            }

                        }else{

                            // The five groups are the split points k = 4, 0, 3, 2 and 1, where the
                            // first k words must be in description and the rest in description2.
                            // For "hex bolt m8 zinc", k = 2 accepts description "Hex bolt" with
                            // description2 "M8 zinc plated". Description "M8 bolt" with
                            // description2 "Hex zinc" fails every split, because hex is only in
                            // description2 while bolt is only in description.
                            if (
                                (
                                        filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                        filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                        filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                        filterModel.description.lowercase().contains(charSeq[3].lowercase())
                                        )

                                ||

                                (
                                        filterModel.description2.lowercase().contains(charSeq[0].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[1].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[3].lowercase())
                                        )

                                ||

                                (
                                        filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                                filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                                filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[3].lowercase())
                                        )

                                ||

                                (
                                        filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                                filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[3].lowercase())
                                        )

                                ||

                                (
                                        filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[1].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                                filterModel.description2.lowercase().contains(charSeq[3].lowercase())
                                        )

                            ){
                                filterModels.add(filterModel)
                            }

                        }

                    }else if (isSearchItemCode){

                        // Reached only for five or more words in item-code mode, since the two- to
                        // four-word branches handle that mode themselves. Every word must be in
                        // stock_code. The words are already lowercase, so only the field is
                        // lowercased here.
                        if (charSeq.all { filterModel.stock_code.lowercase().contains(it) }){
                            filterModels.add(filterModel)
                        }

                    }else if ( charSeq.size == 5){

                        // Five words use the same prefix/suffix split as four, with all six split
                        // points listed.
                        if (
                            (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                            filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                            filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                            filterModel.description.lowercase().contains(charSeq[3].lowercase()) &&
                                            filterModel.description.lowercase().contains(charSeq[4].lowercase())

                                    )



                                    ||

                                    (
                                    filterModel.description2.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase())

                                    )


                                    ||

                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase())

                                    )



                                    ||
                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase())

                                    )


                                    ||

                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase())

                                    )


                                    ||

                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase())

                                    )

                        ){
                            filterModels.add(filterModel)
                        }

                    }else if ( charSeq.size == 6){

                        // Six words use the same split rule with all seven split points.
                        if (
                            (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[4].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[5].lowercase())

                                    )



                                    ||

                                    (
                                    filterModel.description2.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[5].lowercase())

                                    )


                                    ||

                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[4].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[5].lowercase())

                                    )



                                    ||
                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[5].lowercase())


                                    )


                                    ||

                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[5].lowercase())


                                    )

                                    ||

                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[5].lowercase())


                                    )

                                    ||

                                    (
                                    filterModel.description.lowercase().contains(charSeq[0].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[1].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[2].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[3].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[4].lowercase()) &&
                                    filterModel.description2.lowercase().contains(charSeq[5].lowercase())


                                    )






                        ){
                            filterModels.add(filterModel)
                        }

                    }else{

                        // Seven or more words outside item-code mode use the general form of the
                        // split rule. k runs from 0 to charSeq.size inclusive, so size + 1 split
                        // points are tried: take(k) must all be in description and drop(k) must
                        // all be in description2. For seven words, k = 3 puts words 0 to 2 in
                        // description and words 3 to 6 in description2, while k = 0 and k = 7 each
                        // test one field alone. Applied to four, five or six words, this test
                        // accepts exactly the stocks the explicit branches above accept.
                        if ((0..charSeq.size).any { k ->
                                charSeq.take(k).all { filterModel.description.lowercase().contains(it) } &&
                                        charSeq.drop(k).all { filterModel.description2.lowercase().contains(it) }
                            }){
                            filterModels.add(filterModel)
                        }

                    }

                }else if (isSearchItemCode){

                    // One word in item-code mode: the query has no space here, so the whole string
                    // is matched against stock_code.
                    if (filterModel.stock_code.lowercase().contains(constraint.toString().lowercase())){
                        filterModels.add(filterModel)
                    }

                }else{

                    // One word outside item-code mode is the only case that also searches barcode,
                    // and any one of the four fields containing the query is enough. For example,
                    // "123" matches a stock whose barcode contains 123 even if its code and
                    // descriptions do not.
                    if (

                        filterModel.stock_code.lowercase().contains(constraint.toString().lowercase()) ||
                        filterModel.barcode.lowercase().contains(constraint.toString().lowercase()) ||
                        filterModel.description.lowercase().contains(constraint.toString().lowercase()) ||
                                filterModel.description2.lowercase().contains(constraint.toString().lowercase())

                    ){
                        filterModels.add(filterModel)
                    }

                }

            }


            // count mirrors the size of the new list. values carries filterModels, a fresh list,
            // so filterList itself is left unchanged by a query.
            results.count = filterModels.size
            results.values = filterModels

        } else {
            // No query: show the whole list
            results.count = filterList.size
            // Here values is filterList itself, not a copy, so publishResults gives the adapter
            // the same list instance this filter keeps searching.
            results.values = filterList
        }
        return results
    }

    /**
     * Android delivers the performFiltering results here on the main thread. The cast to
     * ArrayList<Stock> holds for both branches above, since values is always either filterModels
     * or filterList.
     */
    override fun publishResults(constraint: CharSequence, results: FilterResults) {

        // The adapter receives the matched list first, then notifyDataSetChanged asks it to rebind
        // its rows, so the redraw follows the handover.
        adapter.filterStockList(   results.values as ArrayList<Stock> )
        adapter.notifyDataSetChanged()

    }
}
