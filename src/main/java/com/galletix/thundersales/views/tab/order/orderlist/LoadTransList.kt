/*
 * Reloads transList, filtered by the caller's WHERE fragment and ordered by ascending ID.
 */
package com.galletix.thundersales.views.tab.order.orderlist

fun OrderFragment.loadTransList(whrSql: String) {
    transList = db.getAllTrans("", whrSql, " ORDER BY ID ASC")
}
