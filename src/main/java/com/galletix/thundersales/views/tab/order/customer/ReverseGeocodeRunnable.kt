/*
 * Looks up a street address for a location and stores its first address line in the shared
 * reference. It then posts CoordinateUpdateRunnable to the UI thread to show and save the
 * coordinates.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.location.Address
import android.location.Geocoder
import android.location.Location
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class ReverseGeocodeRunnable(
    private val addresses: Ref.ObjectRef<List<Address>>,
    private val geocoder: Geocoder,
    private val location: Location,
    private val address: Ref.ObjectRef<String>,
    private val activity: CustomerDtlActivity,
) : Runnable {
    /**
     * Reverse-geocodes location, then continues UI updates on the main thread.
     */
    override fun run() {
        // Only one result is requested, a null result becomes an empty list, and an IOException
        // ends the run with nothing posted.
        addresses.element = try {
            geocoder.getFromLocation(
                location.latitude,
                location.longitude,
                1
            ) ?: emptyList()
        } catch (e: IOException) {
            return
        }

        // With no results, neither the address nor the coordinates are updated.
        if (addresses.element.isNotEmpty()) {
            val add = addresses.element[0]
            address.element = add.getAddressLine(0) ?: ""
            activity.runOnUiThread(
                CoordinateUpdateRunnable(
                    activity = activity,
                    location = location,
                )
            )
        }
    }
}
