/*
 * Reloads the activity's customer list and then calls getCustImage.
 */
package com.galletix.thundersales.views.tab.order.customer

internal class CustomerActivityOnActivityResult21(private val activity: CustomerActivity) {
    operator fun invoke() {
        activity.loadCustomerList()
        activity.getCustImage()
    }
}
