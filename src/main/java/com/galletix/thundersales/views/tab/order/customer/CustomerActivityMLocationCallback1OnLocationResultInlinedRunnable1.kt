/*
 * Reverse-geocodes one location to its first address line and then posts that address to the UI
 * thread, where CustomerActivityMLocationCallback11 writes it into the check-in.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.util.Log
import java.io.IOException
import kotlin.jvm.internal.Ref

class CustomerActivityMLocationCallback1OnLocationResultInlinedRunnable1(
    private val addresses: Ref.ObjectRef<List<Address>>,
    private val geocoder: Geocoder,
    private val location: Location,
    private val addressRef: Ref.ObjectRef<String>,
    private val activity: CustomerActivity
) : Runnable {
    override fun run() {
        try {
            // At most one address is asked for, and the list is also left in the shared addresses
            // ref.
            addresses.element = geocoder.getFromLocation(
                location.latitude,
                location.longitude, 1
            )
            val found = addresses.element
            if (!found.isNullOrEmpty()) {
                for (add in found) {
                    // Because of the break, only the first address is used, and a null first line
                    // becomes an empty string.
                    addressRef.element = add.getAddressLine(0) ?: ""
                    activity.runOnUiThread(
                        CustomerActivityMLocationCallback11(activity, addressRef, add)
                    )
                    break
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught here: it is logged and nothing is posted, so the check-in
            // keeps its earlier address.
            Log.d("mira", e.toString())
        }
    }
}
