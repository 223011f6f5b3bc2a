/*
 * Stamps the current check-in with a checkout time, saves it locally, shows the checkout panel
 * with placeholder texts, then asks a location provider for the last known location.
 */
package com.galletix.thundersales.views.modules.checkin

import android.view.View
import com.galletix.thundersales.utils.MyUtils

internal suspend fun checkOut(activity: CheckInActivity){
    activity.checkin!!.checkout_date = MyUtils.getTodayWithFormat("yyyy-MM-dd HH:mm:ss")
    activity.dbManager.updateSomeCheckin(activity.checkin!!,activity.checkin!!.id)
    activity.runOnUiThread {
        activity.checkOutLly.visibility = View.VISIBLE
        activity.checkoutDateTimeTxt.text = activity.checkin!!.checkout_date
        activity.checkOutAddressTxt.text = "Getting location..."
        activity.checkOutCoordinateTxt.text = "Getting coordinate..."
    }

    // Google is tried first, then HMS; with neither available, the Google path is still used.
    if (activity.isGoogleAvailable) {
        activity.getLastLocation()
    } else if (activity.isHmsAvailable) {
        activity.hmsGetLastLocation()
    } else {
        //no service provider
        activity.getLastLocation()
    }
}
