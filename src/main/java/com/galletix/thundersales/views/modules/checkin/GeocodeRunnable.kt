/*
 * Turns a location into one address line off the main thread, then posts a UI update for that
 * address. It also posts a request to stop location updates. Results are written into the shared
 * Ref holders, so the caller can read them afterwards.
 */
package com.galletix.thundersales.views.modules.checkin

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import java.io.IOException
import kotlin.jvm.internal.Ref

class GeocodeRunnable(
    private val addresses: Ref.ObjectRef<List<Address>>,
    private val geocoder: Geocoder,
    private val location: Location,
    private val addressText: Ref.ObjectRef<String?>,
    private val activity: CheckInActivity
) : Runnable {
    override fun run() {
        try {
            // A null result becomes an empty list, so no address means no UI update, though
            // updates are still stopped.
            addresses.element = geocoder.getFromLocation(location.latitude, location.longitude, 1) ?: emptyList()
            if (addresses.element.isNotEmpty()) {
                for (address in addresses.element) {
                    addressText.element = address.getAddressLine(0) ?: ""
                    // Update UI on the main thread
                    activity.runOnUiThread(LocationCallbackUpdate(activity, addressText, location, address))
                    break // We only need the first address
                }
            }
            // Stop location updates after processing the address
            activity.runOnUiThread(StopLocationUpdatesRunnable(activity))
        } catch (e: IOException) {
            // On an IOException the stop runnable is never posted, so location updates keep
            // running.
            Log.d("tamsin", e.toString())
        }
    }
}
