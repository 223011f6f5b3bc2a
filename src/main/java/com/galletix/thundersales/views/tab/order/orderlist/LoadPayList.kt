/*
 * Reloads payList with payments whose trans_type is not 4, ordered by ascending ID.
 */
package com.galletix.thundersales.views.tab.order.orderlist

fun OrderFragment.loadPayList() {
    payList = db.getAllPayment("", "AND trans_type <> 4", "ORDER BY ID ASC")
}
