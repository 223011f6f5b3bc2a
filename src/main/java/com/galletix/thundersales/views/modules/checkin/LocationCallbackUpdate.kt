/*
 * UI-thread Runnable that writes an address, a location and a thoroughfare into the activity's
 * checkin record, then saves the record through dbManager. Unlike ShowAddressTask, it sets only
 * the address text and no coordinate text.
 */
package com.galletix.thundersales.views.modules.checkin

import android.location.Address
import android.location.Location
import kotlin.jvm.internal.Ref

internal class LocationCallbackUpdate(
    private val activity: CheckInActivity,
    private val address: Ref.ObjectRef<String?>,
    private val mLastLocation: Location,
    private val add: Address
) : Runnable {
    override fun run() {
        // Checkout fields are filled only while checking out and not reloading. Otherwise the
        // checkin fields are filled and the reload flag is cleared.
        if (activity.isCheckOut && !activity.isReloadCheckin) {
            activity.checkOutAddressTxt.text = address.element
            activity.checkin!!.checkout_coordinate_x = mLastLocation.latitude
            activity.checkin!!.checkout_coordinate_y = mLastLocation.longitude
            activity.checkin!!.checkout_address = address.element ?: ""
            activity.checkin!!.checkout_thoroughfare = add.thoroughfare ?: ""
        } else {
            activity.addressTxt.text = address.element
            activity.checkin!!.coordinate_x = mLastLocation.latitude
            activity.checkin!!.coordinate_y = mLastLocation.longitude
            activity.checkin!!.checkin_address = address.element ?: ""
            activity.checkin!!.thoroughfare = add.thoroughfare ?: ""
            activity.isReloadCheckin = false
        }

        // The save runs in both branches. It requires checkin to be non-null, or the !! throws.
        activity.dbManager.updateSomeCheckin(activity.checkin!!,activity.checkin!!.id)
    }
}
