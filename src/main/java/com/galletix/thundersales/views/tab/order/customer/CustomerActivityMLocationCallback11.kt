/*
 * Runs on the UI thread to copy a geocoded address line and thoroughfare into the activity's
 * check-in record.
 */
package com.galletix.thundersales.views.tab.order.customer

import android.location.Address
import kotlin.jvm.internal.Ref

class CustomerActivityMLocationCallback11(
    private val activity: CustomerActivity,
    private val addressRef: Ref.ObjectRef<String>,
    private val add: Address
) : Runnable {
    override fun run() {
        activity.checkIn.checkin_address = addressRef.element!!
        // A null thoroughfare is stored as an empty string.
        activity.checkIn.thoroughfare = if (add.thoroughfare != null) add.thoroughfare else ""
    }
}
