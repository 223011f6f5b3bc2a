/*
 * Reverse-geocodes the given location into the shared address holders. When an address is found,
 * its first line is stored and a coordinate update is queued on the activity's UI thread. An I/O
 * failure is only logged.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import java.io.IOException
import kotlin.jvm.internal.Ref

class LocationResultRunnable(
    private val addresses: Ref.ObjectRef<List<Address>>,
    private val geocoder: Geocoder,
    private val mLastLocation: Location,
    private val addressText: Ref.ObjectRef<String>,
    private val activity: CustomerDtlActivity,
) : Runnable {
    override fun run() {
        try {
            // A null geocoder result becomes an empty list, so the checks below never see null.
            addresses.element = geocoder.getFromLocation(mLastLocation.latitude, mLastLocation.longitude, 1) ?: emptyList()
            if (addresses.element.isNotEmpty()) {
                // Only the first address is used
                addresses.element.forEach {
                    addressText.element = it.getAddressLine(0) ?: ""
                    activity.runOnUiThread(CoordinateUpdateRunnable(activity, mLastLocation))
                    return
                }
            }
        } catch (e: IOException) {
            Log.d("morgan", e.toString())
        }
    }
}
