/*
 * Orders Stock items by iv_sold_qty from highest to lowest by passing o2 before o1 to
 * compareValues.
 */
package com.galletix.thundersales.database

import com.galletix.thundersales.models.Stock

import java.util.Comparator

class StockSoldQtyDescComparator : Comparator<Stock> {

    override fun compare(o1: Stock, o2: Stock): Int {
        return compareValues(o2.iv_sold_qty, o1.iv_sold_qty)
    }
}
