/*
 * Shows a location's latitude and longitude on the customer screen and saves them to the temporary
 * additional-info record. It updates that row or inserts a new one, and it touches a view, so it
 * is posted to the UI thread.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.content.ContentValues
import android.location.Location

internal class CoordinateUpdateRunnable(
    private val activity: CustomerDtlActivity,
    private val location: Location,
) : Runnable {
    /**
     * Shows the coordinates and persists them.
     */
    override fun run() {
        activity.custCoordinateTxtView!!.text =
            location.latitude.toString() + " , " +
                location.longitude.toString()

        // Latitude is stored as coordinate_x and longitude as coordinate_y, both as strings.
        activity.tempCustAddTInfo.coordinate_x = location.latitude.toString()
        activity.tempCustAddTInfo.coordinate_y = location.longitude.toString()

        // isExist tells whether this customer already has a row; the update changes only the two
        // coordinate columns of the row matched by cust_code.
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
            // Later locations then take the update path instead of inserting again.
            activity.isExist = true
        }

    }
}
