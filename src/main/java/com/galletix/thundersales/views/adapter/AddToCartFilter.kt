/*
 * Narrows three lists shown by the add-to-cart adapter (stock items, promotions and packages) as
 * the user types a query. Each class keeps a source list, builds a fresh list of matches in
 * performFiltering, and hands that list to its own adapter method in publishResults; an empty or
 * null query passes the source list back unchanged. Android's Filter runs performFiltering on a
 * worker thread and publishResults on the main thread, so matching never touches the adapter
 * directly. The stock filter splits the query into words and applies a separate rule for each word
 * count, while the promotion and package filters match the whole query as one substring. Each
 * setter swaps the source list, and the change takes effect on the next filter() call.
 */
package com.galletix.thundersales.views.adapter

import android.widget.Filter
import com.galletix.thundersales.models.Promotion
import com.galletix.thundersales.models.Stock
import com.galletix.thundersales.models.StockPackage
import java.util.Locale

/**
 * FILTER FOR THE ADD-TO-CART LIST. filterList IS THE FULL LIST THAT EVERY SEARCH RUNS AGAINST, AND
 * THE MATCHES ARE PUSHED INTO adapter. isSearchItemCode LIMITS MATCHING TO STOCK_CODE.
 * ALL MATCHING IS CASE-INSENSITIVE SUBSTRING MATCHING USING THE DEVICE'S DEFAULT
 * LOCALE.
 */
class AddToCartFilter(private var filterList: ArrayList<Stock>, private var adapter: AddToCartAdapter, private val isSearchItemCode: Boolean) : Filter() {
    //FILTER OVERRIDDEN METHOD
    //PARAM {CharSequence : WHAT TO DO(FILTER)} && {FILTER RESULTS: WHAT KIND OF VALUES <STOCKS>}
    override fun performFiltering(constraint : CharSequence?) : FilterResults {

        // Kotlin parameters are read-only, so this local copy shadows the parameter and lets the
        // query be replaced by its lower-cased String form below; from then on every branch sees
        // the lowered text.
        var constraint = constraint
        // One FilterResults is filled in on both paths, a new match list for a real query and the
        // untouched source list otherwise, and is returned at the end.
        val results = FilterResults()

        //CHECK IF THE NOT EMPTY
        if (constraint != null && constraint.isNotEmpty()) {
            //CHANGE TO LOWERCASE
            constraint = constraint.toString().lowercase(Locale.getDefault())
            // The split uses a single space character only, so the word count is the number of
            // spaces plus one; tabs or other whitespace do not separate words. This count alone
            // picks the branch below: one word goes to the plain single-word test, and two or more
            // go to the per-count rules.
            val arrayStrings = constraint.split(" ").toTypedArray()

            //IF THE NOT NULL WE NEED TO FILTER
            //WE NEED TO FILTER THE CONSTRAINT
            //MODEL
            val listOfStock = ArrayList<Stock>()

            //PREPARE FILTERS
            for (i in filterList.indices) {
                //check matches
                if (arrayStrings.size > 1) {
                    // SEVEN OR MORE WORDS MATCH LIKE FIVE AND SIX.
                    if (arrayStrings.size == 2) {
                        // WHEN SEARCHING BY ITEM CODE, EVERY WORD MUST BE A SUBSTRING OF
                        // STOCK_CODE AND THE DESCRIPTIONS ARE IGNORED. THE SAME RULE HOLDS FOR
                        // MORE WORDS. "ab 12" MATCHES A STOCK_CODE OF "AB-0012".
                        if (isSearchItemCode) {
                            // Both words are tested against the same lower-cased stock_code with
                            // no order or position between them, and the same stretch of text may
                            // satisfy both. For example, "a ab" matches a code of "XAB1" because
                            // "a" and "ab" are each found inside it.
                            if (filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[0].lowercase(Locale.getDefault())
                                ) && filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[1].lowercase(Locale.getDefault())
                                )
                            ) {
                                //ADD HERE ITEMS MATCHED TO COMPLETE LIST TO SHOW
                                listOfStock.add(filterList[i])
                            }
                        } else {
                            // Each word may be found in a different field: description,
                            // description2 or stock_code. The item is kept only when every word is
                            // found somewhere. For example, "red 12" matches an item whose
                            // description is "Red cup" and whose stock_code is "C12". Barcode is
                            // not consulted here, unlike in the single-word test.
                            if ((
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[0].lowercase(Locale.getDefault())) ||
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[0].lowercase(Locale.getDefault())) || filterList[i].stock_code.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[0].lowercase(Locale.getDefault()))
                                        ) && (
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[1].lowercase(Locale.getDefault())) ||
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[1].lowercase(Locale.getDefault())) || filterList[i].stock_code.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[1].lowercase(Locale.getDefault()))
                                        )) {
                                // Items are added in filterList order, and each item is visited
                                // once and added at most once, so the results keep the source
                                // order and hold no duplicates.
                                listOfStock.add(filterList[i])
                            }
                        }
                    } else if (arrayStrings.size == 3) {
                        // Three words follow the same two modes as two words: all in stock_code
                        // for a code search, or each in any of the three fields otherwise.
                        if (isSearchItemCode) {
                            // Every one of the three words must be a substring of stock_code.
                            // Their order in the query does not matter, so "12 ab x" and "x ab 12"
                            // give the same matches.
                            if (filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[0].lowercase(Locale.getDefault())
                                ) && filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[1].lowercase(Locale.getDefault())
                                ) && filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[2].lowercase(Locale.getDefault())
                                )
                            ) {
                                //ADD HERE ITEMS MATCHED TO COMPLETE LIST TO SHOW
                                listOfStock.add(filterList[i])
                            }
                        } else {
                            // Each of the three words may sit in description, description2 or
                            // stock_code independently. Swapping, adding or dropping a field means
                            // editing all three groups in the same way, or the words will be
                            // treated unevenly.
                            if ((
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[0].lowercase(Locale.getDefault())) ||
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[0].lowercase(Locale.getDefault())) || filterList[i].stock_code.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[0].lowercase(Locale.getDefault()))
                                        ) && (
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[1].lowercase(Locale.getDefault())) ||
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[1].lowercase(Locale.getDefault())) || filterList[i].stock_code.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[1].lowercase(Locale.getDefault()))
                                        ) && (
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[2].lowercase(Locale.getDefault())) ||
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[2].lowercase(Locale.getDefault())) || filterList[i].stock_code.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[2].lowercase(Locale.getDefault()))
                                        )) {
                                // An item reaches this line only when each of the three words was
                                // found in at least one of the three fields.
                                listOfStock.add(filterList[i])
                            }
                        }
                    } else if (arrayStrings.size == 4) {
                        // Four words is the last count that is spelled out separately for a code
                        // search. From five words up, a code search goes through the general
                        // all-words test further down.
                        if (isSearchItemCode) {
                            if (filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[0].lowercase(Locale.getDefault())
                                ) && filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[1].lowercase(Locale.getDefault())
                                ) && filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[2].lowercase(Locale.getDefault())
                                ) && filterList[i].stock_code.lowercase(Locale.getDefault()).contains(
                                    arrayStrings[3].lowercase(Locale.getDefault())
                                )
                            ) {
                                //ADD HERE ITEMS MATCHED TO COMPLETE LIST TO SHOW
                                listOfStock.add(filterList[i])
                            }
                        } else {
                            //ALL WORDS IN DESCRIPTION, ALL IN DESCRIPTION2,
                            //OR LEADING WORDS IN DESCRIPTION AND THE REST IN DESCRIPTION2
                            if ((
                                    filterList[i].description.lowercase(Locale.getDefault())
                                    .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault()))
                            ) ||
                                        (filterList[i].description2.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[3].lowercase(Locale.getDefault()))
                                        ) ||
                                        (filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                                filterList[i].description.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                                filterList[i].description.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[3].lowercase(Locale.getDefault()))) ||
                                        (filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                                filterList[i].description.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                                filterList[i].description2.lowercase(Locale.getDefault())
                                                    .contains(arrayStrings[3].lowercase(Locale.getDefault()))
                                                ) || (filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())))
                            ) {
                                // Without a code search, four words never look at stock_code or
                                // barcode, only at the two descriptions. For example, "blue steel
                                // cup 500ml" matches a description of "Blue Steel Cup" with
                                // description2 "500ml" through the three-plus-one split.
                                listOfStock.add(filterList[i])
                            }
                        }
                    } else if (isSearchItemCode) {
                        // The words are compared without lowering them again because the whole
                        // query was lower-cased before the split. This gives the same result as
                        // the spelled-out code tests for two to four words: every word must be a
                        // substring of stock_code.
                        if (arrayStrings.all { filterList[i].stock_code.lowercase(Locale.getDefault()).contains(it) }) {
                            // Holds for any number of words from five up. A six-word query such as
                            // "a b c d e f" needs all six letters somewhere in the code.
                            listOfStock.add(filterList[i])
                        }
                    } else if (arrayStrings.size == 5) {
                        // FROM FIVE WORDS UP, WITHOUT isSearchItemCode, STOCK_CODE IS NOT
                        // SEARCHED. ONLY DESCRIPTION AND DESCRIPTION2 ARE SEARCHED. THE WORDS ARE
                        // CUT INTO A LEADING GROUP THAT MUST ALL BE IN DESCRIPTION AND A TRAILING
                        // GROUP THAT MUST ALL BE IN DESCRIPTION2. EVERY CUT IS TRIED: 5+0, 0+5,
                        // 4+1, 3+2, 2+3 AND 1+4.
                        if ((
                                filterList[i].description.lowercase(Locale.getDefault())
                                    .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[4].lowercase(Locale.getDefault()))) ||
                                    (filterList[i].description2.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault()))
                                    ) ||
                                    (filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault()))
                                                    ) ||
                                    (filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault()))
                                    ) || (filterList[i].description.lowercase(Locale.getDefault())
                                    .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                    filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                    filterList[i].description2.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                    filterList[i].description2.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                    filterList[i].description2.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[4].lowercase(Locale.getDefault()))) ||
                                    (filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault())))
                        ) {
                            // An item is kept when one of the six splits listed above holds. For
                            // example, "red wool scarf long winter" matches description "Red Wool
                            // Scarf" with description2 "Long winter edition" through the
                            // three-plus-two split. It also matches through the two-plus-three
                            // split if "scarf" is also in description2.
                            listOfStock.add(filterList[i])
                        }
                    } else if (arrayStrings.size == 6) {
                        // Six words try seven splits between description and description2: six
                        // plus none, none plus six, then five plus one, four plus two, three plus
                        // three, two plus four and one plus five. The leading words always go to
                        // description and the trailing words to description2, never the other way
                        // round.
                        if ((
                                filterList[i].description.lowercase(Locale.getDefault())
                                    .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[4].lowercase(Locale.getDefault())) &&
                                        filterList[i].description.lowercase(Locale.getDefault())
                                            .contains(arrayStrings[5].lowercase(Locale.getDefault()))) ||
                                    (filterList[i].description2.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[5].lowercase(Locale.getDefault()))) ||
                                    (filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[5].lowercase(Locale.getDefault()))) ||
                                    (filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[5].lowercase(Locale.getDefault()))) ||
                                    (filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[5].lowercase(Locale.getDefault()))) ||
                                    (filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[5].lowercase(Locale.getDefault()))) ||
                                    (filterList[i].description.lowercase(Locale.getDefault())
                                        .contains(arrayStrings[0].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[1].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[2].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[3].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[4].lowercase(Locale.getDefault())) &&
                                            filterList[i].description2.lowercase(Locale.getDefault())
                                                .contains(arrayStrings[5].lowercase(Locale.getDefault())))
                        ) {
                            // Reached when at least one of the seven splits holds. As with four
                            // and five words, stock_code and barcode play no part here.
                            listOfStock.add(filterList[i])
                        }
                    } else {
                        // The range 0..size is inclusive, so it tries size plus one cut points. At
                        // k equal to 0 every word must be in description2, and at k equal to size
                        // every word must be in description. For seven words, k equal to 3 needs
                        // the first three in description and the last four in description2. This
                        // is the same leading and trailing split rule as the five- and six-word
                        // cases, written as a loop.
                        if ((0..arrayStrings.size).any { k ->
                                arrayStrings.take(k).all { filterList[i].description.lowercase(Locale.getDefault()).contains(it) } &&
                                        arrayStrings.drop(k).all { filterList[i].description2.lowercase(Locale.getDefault()).contains(it) }
                            }) {
                            // any stops at the first cut that holds, so the item is added once
                            // however many cuts match.
                            listOfStock.add(filterList[i])
                        }
                    }
                } else {
                    // One word is any query with no space character, and it is matched as a whole
                    // substring.
                    if (isSearchItemCode) {
                        // The constraint here is the lower-cased String made earlier, so this is a
                        // plain case-insensitive substring test against stock_code alone.
                        if (filterList[i].stock_code.lowercase(Locale.getDefault()).contains(constraint)) {
                            //ADD HERE ITEMS MATCHED TO COMPLETE LIST TO SHOW
                            listOfStock.add(filterList[i])
                        }
                    } else {
                        // For a single word without a code search, four fields are tried in turn
                        // and the first hit keeps the item: stock_code, barcode, description and
                        // description2. Barcode is searched only on this path. For example, "4006"
                        // keeps an item whose barcode contains those digits even if no other field
                        // does.
                        if (filterList[i].stock_code.lowercase(Locale.getDefault()).contains(constraint) ||
                            filterList[i].barcode.lowercase(Locale.getDefault()).contains(constraint) ||
                            filterList[i].description.lowercase(Locale.getDefault()).contains(constraint) ||
                            filterList[i].description2.lowercase(Locale.getDefault()).contains(constraint)
                        ) {
                            //ADD HERE ITEMS MATCHED TO COMPLETE LIST TO SHOW
                            listOfStock.add(filterList[i])
                        }
                    }
                }
            }

            //RETURN THE FILTERED LIST
            results.count = listOfStock.size //NUMBER OF ITEMS IN LIST
            // The matches go into a new list, and filterList itself is never changed. This lets
            // every later query search the full list again rather than the previous results.
            results.values = listOfStock //ACTUALL LIST NEED TO DISPLAY
        } else {

            //IF THE CONSTRAINT IS EMPTY OR NULL THEN RETURN THE FULL STOCK LIST
            results.count = filterList.size
            // Here the results hold the very same filterList object, not a copy, so the adapter
            // receives the source list itself when the query is cleared.
            results.values = filterList
        }
        // count and values are always set together on both paths, so the cast in publishResults
        // always meets an ArrayList of Stock.
        return results
    }
    //PUBLISH FILTER RESULTS (SHOW PROVIDED RESULT IN RECYCLER VIEW)
    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // The unchecked cast relies on performFiltering always putting an ArrayList of Stock into
        // values. The adapter takes the new list first, and the view is then told to redraw
        // everything, because the whole list may have changed.
        adapter.filterStockList(results.values as ArrayList<Stock>)
        adapter.notifyDataSetChanged()
    }

    //SETTER METHOD TO REFRESH LIST
    fun setFilterStockList (listOfStock: ArrayList<Stock>) {
        // This only replaces the list that later searches run against. It does not re-run the
        // filter or refresh the adapter, so the shown list stays as it was until filter() is
        // called again.
        filterList = listOfStock
    }
}

/**
 * Filter for the promotions in the add-to-cart list: keeps those whose name contains the query,
 * ignoring case. A null or empty query returns the source list.
 */
class AddToCartPromoFilter(private var filterList: ArrayList<Promotion>, private var adapter: AddToCartAdapter) : Filter() {

    /**
     * The whole query is one search term, with no splitting on spaces, so "summer sale" must
     * appear in a promotion name as that exact text with its single space.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // The same FilterResults pattern as the stock filter: a new list for a real query, the
        // source list for an empty or null one.
        val results = FilterResults()
        // An empty or null query skips matching and falls through to returning every promotion.
        if (constraint != null && constraint.isNotEmpty()) {
            // The query is lowered once here, so each name needs only its own lower-case
            // conversion inside the loop.
            val query = constraint.toString().lowercase(Locale.getDefault())
            // Kotlin's filter returns a List, so it is wrapped in a new ArrayList because
            // publishResults casts values to ArrayList. For example, "sale" keeps a promotion
            // named "Summer SALE" and drops one named "Clearance".
            val listOfPromo = ArrayList(filterList.filter { it.name.lowercase(Locale.getDefault()).contains(query) })
            // The count always equals the size of the list put into values.
            results.count = listOfPromo.size
            // The match list is new, so filterList keeps every promotion for the next query.
            results.values = listOfPromo
        } else {
            // With no query, every promotion counts as a match.
            results.count = filterList.size
            // As in the stock filter, this is the source list object itself rather than a copy.
            results.values = filterList
        }
        // Both paths leave an ArrayList of Promotion in values, which the cast in publishResults
        // depends on.
        return results
    }

    /**
     * Unlike the stock filter, this override accepts a null constraint.
     */
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        // This method only hands the list to filterPromoList and does not call
        // notifyDataSetChanged itself.
        adapter.filterPromoList(results.values as ArrayList<Promotion>)
    }

    /**
     * This replaces the promotions searched by the next filter() call and leaves the shown list
     * untouched until then.
     */
    fun setFilterPromoList(listOfPromo: ArrayList<Promotion>) {
        filterList = listOfPromo
    }
}

/**
 * Filter for the packages in the add-to-cart list: keeps those whose package code, barcode,
 * description or description2 contains the query, ignoring case. A null or empty query returns
 * the source list.
 */
class AddToCartPackageFilter(private var filterList: ArrayList<StockPackage>, private var adapter: AddToCartAdapter) : Filter() {

    /**
     * The package search matches the whole query as one substring against four fields, with no
     * word splitting. This differs from the stock filter's per-word rules.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // FilterResults is filled in the same two ways as the other filters.
        val results = FilterResults()
        // An empty or null query skips matching and returns every package.
        if (constraint != null && constraint.isNotEmpty()) {
            // The query is lowered once up front, and each field is lowered as it is tested.
            val query = constraint.toString().lowercase(Locale.getDefault())
            // This is wrapped in an ArrayList for the same reason as the promotion filter:
            // publishResults casts values to ArrayList.
            val listOfPackage = ArrayList(filterList.filter {
                // any stops at the first field that contains the query, in the order package_code,
                // barcode, description, description2. For example, "box" keeps a package whose
                // description2 is "Gift BOX" even when the other three fields lack it.
                listOf(it.package_code, it.barcode, it.description, it.description2).any { s -> s.lowercase(Locale.getDefault()).contains(query) }
            })
            // The count always matches the size of the new list.
            results.count = listOfPackage.size
            // A new list is stored, so filterList still holds every package for later searches.
            results.values = listOfPackage
        } else {
            // With no query, the count is the full number of packages.
            results.count = filterList.size
            // This is the source list object itself, the same as in the other two filters.
            results.values = filterList
        }
        // Both paths leave an ArrayList of StockPackage in values for the cast that follows.
        return results
    }

    /**
     * This receives the results of performFiltering on the main thread, and accepts a null
     * constraint.
     */
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        // The cast depends on performFiltering always storing an ArrayList of StockPackage.
        // Refreshing the view is not done in this method.
        adapter.filterPackageList(results.values as ArrayList<StockPackage>)
    }

    /**
     * This replaces the packages that the next filter() call searches, without re-filtering or
     * redrawing what is already shown.
     */
    fun setFilterPackageList(listOfPackage: ArrayList<StockPackage>) {
        // The filter keeps a reference to this list rather than a copy.
        filterList = listOfPackage
    }
}
