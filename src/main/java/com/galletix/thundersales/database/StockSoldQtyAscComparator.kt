/*
 * Orders Stock items by iv_sold_qty from lowest to highest using compareValues.
 */
package com.galletix.thundersales.database

import com.galletix.thundersales.models.Stock

import java.util.Comparator

class StockSoldQtyAscComparator : Comparator<Stock> {

    override fun compare(o1: Stock, o2: Stock): Int {
        return compareValues(o1.iv_sold_qty, o2.iv_sold_qty)
    }
}
