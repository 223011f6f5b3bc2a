/*
 * Saves a last-known location into the temporary additional-info record without changing the
 * screen. It stores latitude and longitude as strings, then updates the row matched by cust_code
 * if one exists, or else inserts one.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.content.ContentValues
import android.location.Location

internal class LastLocationRunnable(
    private val activity: CustomerDtlActivity,
    private val location: Location,
) : Runnable {

    override fun run() {
        activity.tempCustAddTInfo.coordinate_x = location.latitude.toString()
        activity.tempCustAddTInfo.coordinate_y = location.longitude.toString()

        if (activity.isExist) {
            val tempCustAddTInfoCv = ContentValues().apply {
                put("coordinate_x", activity.tempCustAddTInfo.coordinate_x)
                put("coordinate_y", activity.tempCustAddTInfo.coordinate_y)
            }
            activity.db.updateTableRow(
                "temp_customer_addt_info",
                tempCustAddTInfoCv,
                "cust_code = ?",
                activity.tempCustAddTInfo.cust_code,
            )
        } else if (!activity.isExist) {
            activity.db.insertIntoTempCustomerAddTInfo(activity.tempCustAddTInfo)
            // Marking the row as present makes a later location update it rather than insert a
            // second row.
            activity.isExist = true
        }
    }
}
