/*
 * Reloads checkinList from the temp_checkin table, ordered by ID.
 */
package com.galletix.thundersales.views.tab.order.orderlist

fun OrderFragment.loadCheckInList() {
    checkinList = db.getAllCheckin("temp_checkin", "", 0L, "ORDER BY ID", null)
}
