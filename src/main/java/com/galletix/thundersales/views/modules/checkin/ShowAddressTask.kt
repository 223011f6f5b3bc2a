/*
 * Runnable posted by GeocodeTask on the UI thread. It shows the coordinates and address, copies
 * them with the thoroughfare into the checkout or checkin fields of the activity's checkin record,
 * and saves the record.
 */
package com.galletix.thundersales.views.modules.checkin

import android.location.Address
import android.location.Location
import kotlin.jvm.internal.Ref

internal class ShowAddressTask(
    private val activity: CheckInActivity,
    private val address: Ref.ObjectRef<String?>,
    private val location: Location,
    private val add: Address
) : Runnable {
    override fun run() {
        if (activity.isCheckOut && !activity.isReloadCheckin) {
            // Coordinates are shown as "latitude , longitude", for example latitude -6.2 and
            // longitude 106.8 give "-6.2 , 106.8".
            activity.checkOutCoordinateTxt.text = "${location.latitude} , ${location.longitude}"
            activity.checkOutAddressTxt.text = address.element
            activity.checkin!!.checkout_coordinate_x = location.latitude
            activity.checkin!!.checkout_coordinate_y = location.longitude
            activity.checkin!!.checkout_address = address.element ?: ""
            activity.checkin!!.checkout_thoroughfare = add.thoroughfare ?: ""
        } else {
            activity.addressTxt.text = address.element
            activity.coordinateTxt.text = "${location.latitude} , ${location.longitude}"
            activity.checkin!!.coordinate_x = location.latitude
            activity.checkin!!.coordinate_y = location.longitude
            activity.checkin!!.checkin_address = address.element ?: ""
            activity.checkin!!.thoroughfare = add.thoroughfare ?: ""
            // Clearing the flag means a later run with isCheckOut set writes to the checkout
            // fields.
            activity.isReloadCheckin = false
        }

        // Persists whichever fields were set above. It throws if checkin is null.
        activity.dbManager.updateSomeCheckin(activity.checkin!!, activity.checkin!!.id)
    }
}
