/*
 * Runnable that reverse-geocodes one location into the shared addresses ref. It passes the first
 * address line through the shared address ref to a ShowAddressTask run on the UI thread.
 */
package com.galletix.thundersales.views.modules.checkin

import android.location.Address
import android.location.Geocoder
import android.location.Location
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class GeocodeTask(
    private val addresses: Ref.ObjectRef<List<Address>>,
    private val geocoder: Geocoder,
    private val location: Location,
    private val address: Ref.ObjectRef<String?>,
    private val activity: CheckInActivity
) : Runnable {
    override fun run() {
        // Asks for at most one result. On IOException it returns and leaves both refs unchanged.
        addresses.element = try {
            geocoder.getFromLocation(location.latitude, location.longitude, 1) as List<Address>
        } catch (e: IOException) {
            return
        }
        if (!addresses.element.isEmpty()) {
            // Only the first geocoded address is used
            for (add in addresses.element) {
                // A null first line is stored as an empty string.
                address.element = add.getAddressLine(0) ?: ""
                activity.runOnUiThread(
                    ShowAddressTask(
                        activity, address, location, add
                    )
                )
                break
            }
        }
    }
}
